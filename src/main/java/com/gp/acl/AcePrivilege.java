/*
 * Lists the four access privileges, each tied to a lowercase text form that toString returns and
 * parse reads back.
 */
package com.gp.acl;

public enum AcePrivilege {

	BROWSE("browse"),
	READ("read"),
	WRITE("write"),
	DELETE("delete");

    public final String value;


	private AcePrivilege(String value){
		this.value = value;
	}


    @Override
    public String toString() {
        return this.value;
    }


    public static AcePrivilege parse(String val){
        if (BROWSE.value.equalsIgnoreCase(val)){
            return BROWSE;
        }

        if (READ.value.equalsIgnoreCase(val)){
            return READ;
        }

        if (WRITE.value.equalsIgnoreCase(val)){
            return WRITE;
        }

        if (DELETE.value.equalsIgnoreCase(val)){
            return DELETE;
        }

        // Any text that matches no privilege, null included, falls back to BROWSE instead of
        // failing.
        return BROWSE;
    }


}
