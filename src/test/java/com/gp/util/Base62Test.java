package com.gp.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class Base62Test {

    @Test
    void bytesAndNumbersRoundTripInTheAlphabet() {
        byte[] bytes = {0, 0, 7, -1, 42};
        String enc = Base62.encode(bytes);
        assertTrue(enc.matches("[0-9A-Za-z]+"), enc);
        assertArrayEquals(bytes, Base62.decode(enc));

        for (long n : new long[] {0L, 61L, 62L, 123456789L, Long.MAX_VALUE}) {
            assertEquals(n, Base62.decFrom62(Base62.encTo62(n)));
        }
        assertEquals("10", Base62.encTo62(62L));
    }
}
