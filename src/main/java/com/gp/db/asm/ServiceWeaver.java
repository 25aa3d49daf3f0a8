/*
 * Holds the state shared between the collection and weave passes for one class: the class's access
 * flags and name, plus per-method records keyed by name and descriptor. A record is created by the
 * signature form of collectMethod and gains variables and transaction settings while the method is
 * visited. When collectMethod(key) closes it, the record is either dropped for having no settings
 * or given a unique lambda name. After a full collection pass, metaMap therefore holds only
 * annotated methods, which is what isMethodEmpty reports. The weaving flag tells the method
 * visitors which pass is running.
 */
package com.gp.db.asm;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdbi.v3.core.transaction.TransactionIsolationLevel;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Record weaving info.
 *
 */
public class ServiceWeaver {

    // low 16 access bits with ACC_PUBLIC and ACC_PROTECTED cleared
    static int ACC_PUBLIC_REVERSE = 65530;

    /**
     * Read by ServiceMethodVisitor; while true, its hooks record nothing.
     */
    boolean weaving = false;

    int access;
    String name;

    boolean lookupInnerClass = false;

    /**
     * Counts lambda names issued per method name, so overloads get distinct suffixes.
     */
    Map<String, Integer> namePool = new HashMap<>();

    /**
     * Keyed by getMethodKey, so overloads with different descriptors get separate entries.
     */
    Map<String, ServiceMeta> metaMap = new HashMap<>();

    public ServiceWeaver() {
    }

    public void collectClass(int access, String name) {
        this.access = access;
        this.name = name;
    }

    public boolean isMethodEmpty() {
        return metaMap.isEmpty();
    }

    public String collectMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        String key = getMethodKey(name, descriptor);
        ServiceMeta meta = new ServiceMeta();
        meta.access = access;
        meta.name = name;
        meta.descriptor = descriptor;
        meta.signature = signature;
        meta.exceptions = exceptions;
        // A second call with the same name and descriptor replaces the earlier record.
        metaMap.put(key, meta);
        return key;
    }

    public void collectAnnotation(String key, String level, boolean readOnly, String dataSource) {
        // Throws if the key has no record; an isolation string that is not a
        // TransactionIsolationLevel constant name makes TranSetting throw
        // IllegalArgumentException.
        metaMap.get(key).tranSetting = new TranSetting(level, readOnly, dataSource);
    }

    public void collectVariable(String key, String name, String descriptor, String signature, int index) {
        VariableMeta meta = new VariableMeta();
        meta.name = name;
        meta.descriptor = descriptor;
        meta.signature = signature;
        meta.index = index;
        // Variables are appended in the order visited, with index holding the local variable slot.
        metaMap.get(key).vars.add(meta);
    }

    public void collectMethod(String key) {
        ServiceMeta smeta = metaMap.get(key);
        // A key that was never recorded or was already removed is ignored.
        if (null == smeta) {
            return;
        }
        if (null == smeta.tranSetting) {
            metaMap.remove(key);
        } else {
            // Two annotated overloads named save get lambda$save$$0 and then lambda$save$$1, in
            // the order their visits end.
            String lambdaName = "lambda$" + smeta.name;
            int idx = namePool.getOrDefault(lambdaName, 0);
            namePool.put(lambdaName, idx + 1);
            smeta.lambdaName = lambdaName + "$$" + idx;
        }
    }

    public String getMethodKey(String name, String descriptor) {
        // e.g. save taking a String and returning void gives "save:(Ljava/lang/String;)V".
        return name + ":" + descriptor;
    }

    /**
     * Prints every recorded method for debugging; HashMap iteration gives no fixed order.
     */
    public void dump() {
        for (Map.Entry<String, ServiceMeta> entry : metaMap.entrySet()) {
            ServiceMeta smeta = entry.getValue();
            System.out.println("--method:" + smeta.name);
            System.out.println("----descr:" + smeta.descriptor);
            System.out.println("----sign :" + smeta.signature);
            if (null != smeta.exceptions) {
                System.out.println("----exce :" + Joiner.on(',').join(smeta.exceptions));
            }
            if (null != smeta.tranSetting) {
                System.out.println("----anno -> isolation: " + smeta.tranSetting.getIsolation());
                System.out.println("----anno -> readonly: " + smeta.tranSetting.isReadOnly());
                System.out.println("----anno -> datasource: " + smeta.tranSetting.getDataSource());
            }
            for (VariableMeta vmeta : smeta.vars) {
                System.out.println("----vars -> " + vmeta.name + " : "  + vmeta.descriptor + " : " + vmeta.index);
            }
        }
    }

    ServiceMeta getServiceMeta(String mkey) {
        return metaMap.get(mkey);
    }

    protected static class ServiceMeta {
        int access;
        String name;
        String descriptor;
        String signature;
        String[] exceptions;
        String lambdaName;
        TranSetting tranSetting;

        public String getInnerName() {
            return name + "$inner";
        }

        public int getInnerAccess() {
            // & binds tighter than |. Public 0x0001 or protected 0x0004 gives 0x0000 | 0x0002 |
            // 0x1000 = 0x1002, private and synthetic.
            return access & ACC_PUBLIC_REVERSE | Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC;
        }

        public boolean isVoid() {
            // The return type comes from the descriptor, e.g. (I)V gives sort VOID.
            Type type = Type.getMethodType(descriptor).getReturnType();
            return type.getSort() == Type.VOID;
        }

        public boolean isStatic() {
            // A nonzero ACC_STATIC bit marks a static method.
            return (access & Opcodes.ACC_STATIC) > 0;
        }

        List<VariableMeta> vars = new ArrayList<>();

    }

    protected static class VariableMeta {
        String name;
        String descriptor;
        String signature;
        int index;
    }

    public static class TranSetting {

        private final TransactionIsolationLevel isolation;
        private final boolean readOnly;
        private final String dataSource;

        public TranSetting(String isolation, boolean readOnly, String dataSource) {
            this.isolation = TransactionIsolationLevel.valueOf(isolation);
            this.readOnly = readOnly;
            this.dataSource = dataSource;
        }

        public TransactionIsolationLevel getIsolation() {
            return isolation;
        }

        public boolean isReadOnly() {
            return readOnly;
        }

        public String getDataSource() {
            return dataSource;
        }
    }

}
