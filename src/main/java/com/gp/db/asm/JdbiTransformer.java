/*
 * Load-time counterpart of the post-compile tool, acting as a ClassFileTransformer. It reads each
 * class file's declared superclass and interfaces straight from the bytes. Classes that directly
 * implement TranService (and, in strict mode, directly extend ServiceSupport) get the same
 * two-pass ServiceVisitor rewrite. Returning null tells the instrumentation runtime to keep a
 * class unchanged, which happens for unmatched classes, classes with no recorded methods and any
 * weaving failure.
 */
package com.gp.db.asm;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Objects;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transform business class.
 *
 */
public class JdbiTransformer implements ClassFileTransformer {

    static Logger LOGGER = LoggerFactory.getLogger(JdbiTransformer.class);

    private static final String SVC_SUPPORT = "com/gp/svc/ServiceSupport";
    private static final String SVC_INF = "com/gp/svc/TranService";

    /**
     * When true, a class must also have ServiceSupport as its direct superclass; the no-arg
     * constructor leaves this off.
     */
    private boolean strict = false;

    public JdbiTransformer() {
        this(false);
    }

    public JdbiTransformer(boolean strict) {
        this.strict = strict;
    }


    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {

        byte[] byteCode = null;
        // Names come from the class file itself in internal slash form, e.g.
        // com/gp/svc/TranService, which is the form the constants above use.
        ClassReader classReader = new ClassReader(classfileBuffer);
        String superClassName = classReader.getSuperName();
        String[] interfaces = classReader.getInterfaces();
        if (isExpected(superClassName, interfaces)) {
            LOGGER.debug("detect interfaces {}.", Arrays.toString(interfaces));
            LOGGER.debug("detect class: {}, try to transpile it.", className);
            byteCode = transpile(className, classfileBuffer);
        }
        return byteCode;
    }

    private byte[] transpile(String className, byte[] bytesOrigin) {
        byte[] newBytes = null;
        try {
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
            ClassReader cr = new ClassReader(bytesOrigin);
            ServiceVisitor sv = new ServiceVisitor(cw);
            cr.accept(sv, 0);
            if (sv.getServiceWeaver().isMethodEmpty()) {
                LOGGER.debug(className + " is ignored NO JdbiTran methods");
                return null;
            }
            if (sv.isInspect()) {
                sv.setMode(ServiceVisitor.MODE_WEAVE);
            }
            if (sv.isWeave()) {
                cr.accept(sv, 0);
            }
            newBytes = cw.toByteArray();
        } catch (Exception e) {
            // On failure newBytes stays null, so the class is loaded unchanged.
            LOGGER.debug("fail to weave: " + e.getMessage());
        }
        return newBytes;
    }

    private boolean isExpected(String superClazz, String[] interfaces) {

        if (strict && !Objects.equals(superClazz, SVC_SUPPORT)) {
            return false;
        }
        // Only interfaces listed in this class file count, so a class that gets TranService
        // through its superclass or another interface is not matched.
        for (String inf : interfaces) {
            if (Objects.equals(inf, SVC_INF)) {
                return true;
            }
        }
        return false;
    }

}
