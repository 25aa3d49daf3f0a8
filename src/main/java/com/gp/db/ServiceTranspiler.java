/*
 * Rewrites compiled service classes in place after compilation. For each package named on the
 * command line, it scans the classpath and picks classes assignable to ServiceSupport. Each picked
 * class's bytecode goes through ServiceVisitor, and the result is written back over the original
 * .class file under the classpath root. Bytes are read through the class loader, while the output
 * location is built from the URL of the root resource "/". Progress goes to standard output, with
 * the number of dashes marking nesting depth.
 */
package com.gp.db;

import com.google.common.base.Strings;
import com.google.common.reflect.ClassPath;
import com.gp.db.asm.ServiceVisitor;
import com.gp.svc.ServiceSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.regex.Matcher;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/**
 *
 * Post compile agent.
 *
 */
public class ServiceTranspiler {
    /**
     * MAIN Agent.
     * <p>
     * Each arg is a package to be transpiled.
     * @param args args
     * @throws IOException if the class path cannot be scanned
     */
    public static void main(String[] args) throws IOException {
        log(2, "Enter transpiling");
        // One instance serves every package, since the class keeps no fields between calls.
        ServiceTranspiler transpiler = new ServiceTranspiler();
        for (String arg : args) {
            log(2, "process package: " + arg);
            transpiler.transpile(arg);
        }
    }

    /**
     * The transpile.
     * @param pkg package will be process
     * @throws IOException Exception
     */
    public void transpile(String pkg) throws IOException {
        log(2, "scanning package start: " + pkg);
        ClassLoader classLoader = getClass().getClassLoader();
        ClassPath classpath = ClassPath.from(classLoader);
        // Only top-level classes are returned, recursively through subpackages, so nested classes
        // are never inspected on their own.
        Set<ClassPath.ClassInfo> allClasses = classpath.getTopLevelClassesRecursive(pkg);
        for (ClassPath.ClassInfo classInfo : allClasses) {
            log(4, "inspect class: " + classInfo.getName());
            Class<?> clazz = classInfo.load();
            if (!ServiceSupport.class.isAssignableFrom(clazz)) {
                log(6, clazz.getSimpleName() + " is ignored NOT subclass of ServiceSupport");
                continue;
            }
            // Any exception thrown inside this block is logged and the loop moves on to the next
            // class.
            try {

                // COMPUTE_FRAMES makes ASM recompute stack map frames as well as maximum stack and
                // local sizes for the rewritten method bodies.
                ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
                byte[] bytesOrigin = getClassBytes(clazz);
                ClassReader cr = new ClassReader(bytesOrigin);
                ServiceVisitor sv = new ServiceVisitor(cw);
                // First pass over the original bytes; the visitor's ServiceWeaver is left holding
                // the methods it recorded.
                cr.accept(sv, 0);
                // An empty record means there is nothing to weave, so no file is written for this
                // class.
                if (sv.getServiceWeaver().isMethodEmpty()) {
                    log(6, clazz.getSimpleName() + " is ignored NO JdbiTran methods");
                    continue;
                }
                // The same ClassReader is replayed into the same visitor instance, so the second
                // pass works from the data the first pass gathered in its weaver.
                if (sv.isInspect()) {
                    sv.setMode(ServiceVisitor.MODE_WEAVE);
                }
                if (sv.isWeave()) {
                    cr.accept(sv, 0);
                }
                byte[] newBytes = cw.toByteArray();
                // Relative output path, e.g. com.gp.Foo becomes com/gp/Foo.class on Unix or
                // com\gp\Foo.class on Windows.
                String classPath = clazz.getName().replaceAll("\\.", Matcher.quoteReplacement(File.separator)) + ".class";
                URL rootUrl = getClass().getResource("/");
                String classAbPath = null;
                // On Windows a file URL path looks like /C:/out/classes/, so the leading slash is
                // dropped and slashes become backslashes, giving C:\out\classes\.
                if (isWindowsOS()) {
                    String prefix = rootUrl.getPath();
                    if (prefix.startsWith("/")) {
                        prefix = prefix.substring(1);
                    }
                    prefix = prefix.replace("/", Matcher.quoteReplacement(File.separator));
                    classAbPath = prefix + classPath;
                } else {
                    classAbPath = rootUrl.getPath() + classPath;
                }
                log(6, "overwrite file: " + classPath);
                overWrite(classAbPath, newBytes);
                log(6, "success transpile");
            } catch (Exception e) {
                log(6, "fail to weave: " + e.getMessage());
            }
        }
        log(2, "scanning package end: " + pkg);
    }

    /**
     * Missing parent directories are created first. Write failures are logged and rethrown, so the
     * caller logs a failure, not success.
     */
    private void overWrite(String filePath, byte[] bytes) throws IOException {
        if (!Files.exists(Paths.get(filePath))) {
            File file = new File(filePath);
            File parentDir = file.getParentFile();
            parentDir.mkdirs();
        }
        // FileOutputStream truncates an existing file, so the woven bytes fully replace the
        // original contents.
        try (FileOutputStream output = new FileOutputStream(new File(filePath))) {
            output.write(bytes);
            output.flush();
        } catch (FileNotFoundException e) {
            log(8, "fail write file: " + filePath);
            throw e;
        } catch (IOException e) {
            log(8, "fail write file: " + filePath);
            throw e;
        }
    }

    /**
     * Reads the class file through this class's loader; resource names always use '/' on every
     * platform, unlike the output path built in transpile.
     */
    private byte[] getClassBytes(Class clazz) throws Exception {
        String className = clazz.getName();
        String classPath = className.replaceAll("\\.","/") + ".class";
        byte[] classBytes;
        try (InputStream  inputStream = getClass().getClassLoader().getResourceAsStream(classPath);
             ByteArrayOutputStream out = new ByteArrayOutputStream()){
            // Copies in 1000-byte chunks until read returns -1 at end of stream.
            byte[] byteArray = new byte[1000];
            int read;
            while ((read = inputStream.read(byteArray, 0, byteArray.length)) != -1) {
                out.write(byteArray, 0, read);
            }
            out.flush();
            classBytes = out.toByteArray();
        }
        return classBytes;
    }

    /**
     * indent is the number of dashes before the text, e.g. log(4, "x") prints "----: x".
     */
    static void log(final int indent, String[] args) {
        System.out.println(Strings.repeat("-", indent) + ": " + Arrays.toString(args));
    }

    /**
     * Case-insensitive prefix test on os.name, e.g. "Windows 10" gives true.
     */
    static boolean isWindowsOS() {

        String os = System.getProperty("os.name");
        return os.toLowerCase().startsWith("win");
    }

    /**
     * Same format as the array overload, e.g. log(2, "x") prints "--: x".
     */
    static void log(final int indent, String message) {
        System.out.println(Strings.repeat("-", indent) + ": " + message);
    }
}
