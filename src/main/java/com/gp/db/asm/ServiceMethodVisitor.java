/*
 * Per-method visitor for the collection pass. Under the method key it was given, it feeds local
 * variable entries, @JdbiTran attribute values and the end of each method into the shared
 * ServiceWeaver. Each hook checks the weaver's weaving flag, so on the weave pass it only forwards
 * events, except that @JdbiTran is then not passed downstream.
 */
package com.gp.db.asm;

import com.gp.db.JdbiTran;

import java.util.Objects;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Visitor to collect method info for weaving.
 *
 */
public class ServiceMethodVisitor extends MethodVisitor {

    private ServiceWeaver sweaver;

    private String methodKey;

    public ServiceMethodVisitor() {
        super(Opcodes.ASM7);
    }

    public ServiceMethodVisitor(MethodVisitor mv) {
        super(Opcodes.ASM7, mv);
    }

    public void setServiceWeaver(ServiceWeaver weaver) {
        this.sweaver = weaver;
    }

    /**
     * The key must already have a record in the weaver before visiting starts, because
     * collectVariable and collectAnnotation look it up and use the entry directly.
     */
    public void setMethodKey(String methodKey) {
        this.methodKey = methodKey;
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        if (Type.getDescriptor(JdbiTran.class).equals(desc)) {
            // While weaving, null is returned, so no downstream visitor receives this annotation
            // from here.
            if (!sweaver.weaving) {
                AnnotationVisitor av = super.visitAnnotation(desc, visible);
                TranAnnoVisitor annoVisitor = new TranAnnoVisitor(av);
                annoVisitor.setServiceWeaver(sweaver);
                annoVisitor.setMethodKey(this.methodKey);
                return annoVisitor;
            }
        } else {
            return super.visitAnnotation(desc, visible);
        }
        return null;
    }

    @Override
    public void visitLocalVariable(String name, String descriptor, String signature, Label start, Label end, int index) {

        // Entries come from the LocalVariableTable, which exists only if the class was compiled
        // with debug info; without it the method records no variables.
        if (!sweaver.weaving) {
            sweaver.collectVariable(methodKey, name, descriptor, signature, index);
        }

        super.visitLocalVariable(name, descriptor, signature, start, end, index);
    }

    @Override
    public void visitEnd() {
        // Closes the record: an entry with no collected annotation is dropped here, otherwise it
        // is given its lambda name.
        if (!sweaver.weaving) {
            sweaver.collectMethod(methodKey);
        }
        super.visitEnd();
    }

    static class TranAnnoVisitor extends AnnotationVisitor {

        private ServiceWeaver sweaver;

        private String methodKey;

        /**
         * These defaults apply when the class file omits an attribute, since it stores only values
         * written at the use site. The isolation default must name a TransactionIsolationLevel
         * constant because TranSetting resolves it with valueOf.
         */
        boolean readOnly = false;
        String isolation = "UNKNOWN";
        String dataSource = "primary";

        TranAnnoVisitor(AnnotationVisitor av) {
            super(Opcodes.ASM7, av);
        }

        TranAnnoVisitor() {
            super(Opcodes.ASM7);
        }

        public void setServiceWeaver(ServiceWeaver weaver) {
            this.sweaver = weaver;
        }

        public void setMethodKey(String methodKey) {
            this.methodKey = methodKey;
        }

        @Override
        public void visit(String name, Object value) {
            // Attributes other than these two are forwarded but not recorded.
            switch (name) {
                case "readOnly":
                    this.readOnly = (Boolean) value;
                    break;
                case "dataSource":
                    this.dataSource = (String) value;
                    break;
            }
            super.visit(name, value);
        }

        @Override
        public void visitEnum(String name, String descriptor, String value) {
            // value is the enum constant's name, kept as the string that TranSetting later
            // resolves.
            if (Objects.equals(name, "isolation")) {
                this.isolation = value;
            }

            super.visitEnum(name, descriptor, value);
        }

        @Override
        public void visitEnd() {
            if (!sweaver.weaving) {
                sweaver.collectAnnotation(methodKey, isolation, readOnly, dataSource);
            }
            super.visitEnd();
        }

    }

}
