/*
 * Rewrites a compiled class so that chosen methods run inside a Jdbi transaction. It makes two
 * passes over the same class bytes and keeps one ServiceWeaver across both. In the inspect pass no
 * delegate is set, so nothing is written; each concrete, non-synthetic method other than a
 * constructor is recorded and scanned by a ServiceMethodVisitor. After setMode(MODE_WEAVE), output
 * goes to the ClassWriter, and each method that has collected metadata keeps its body under an
 * inner name. visitEnd then adds a wrapper under the original signature plus a synthetic lambda
 * method. The wrapper calls the inner method directly when the JdbiContext reports a matching
 * transaction, and otherwise passes the lambda to the context's inTransaction or useTransaction.
 */
package com.gp.db.asm;

import com.google.common.primitives.Primitives;
import com.gp.db.JdbiContext;

import java.util.Objects;

import org.jdbi.v3.core.Handle;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class ServiceVisitor extends ClassVisitor {
	/**
	 * Modes are compared with Objects.equals, so any other string matches neither mode, and
	 * visitMethod then only forwards methods unchanged.
	 */
	public static final String MODE_INSPECT = "_INSPECT";
	public static final String MODE_WEAVE = "_WEAVE";
	/**
	 * Gives the internal name and descriptor of JdbiContext, used as the owner of instance,
	 * isInTransaction, inTransaction and useTransaction, and as the frame type of the context
	 * local.
	 */
	private static final Type TYPE_CONTEXT = Type.getType(JdbiContext.class);
	/**
	 * Becomes the delegate only in weave mode; the generated wrapper and lambda methods are
	 * written straight to it rather than through cv.
	 */
	ClassWriter cw;
	/**
	 * Holds the metadata gathered in the inspect pass and read back in the weave pass. A new
	 * ServiceVisitor starts with a fresh weaver, so weaving finds metadata only on the visitor
	 * that did the inspect pass.
	 */
	ServiceWeaver sweaver;
	String mode = MODE_INSPECT;
	public ServiceVisitor(ClassWriter cw) {
		// No delegate is passed, so cv stays null and every super call is ignored until setMode
		// attaches the writer.
		super(Opcodes.ASM8);
		this.cw = cw;
		sweaver = new ServiceWeaver();
	}
	/**
	 * Switching to MODE_WEAVE attaches cw as the delegate so later super calls are written out;
	 * setting any other mode afterwards does not detach it.
	 */
	public void setMode(String mode) {
		this.mode = mode;
		if(isWeave()) {
			cv = cw;
			sweaver.weaving = true;
		}
	}
	public ServiceWeaver getServiceWeaver() {
		return sweaver;
	}
	public boolean isInspect() {
		return Objects.equals(mode, MODE_INSPECT);
	}
	public boolean isWeave() {
		return Objects.equals(mode, MODE_WEAVE);
	}
	
	@Override
	public void visit(final int version, final int access, final String name,
            final String signature, final String superName,
            final String[] interfaces) {
		// Runs in both passes and records the class access and name in the weaver; sweaver.name is
		// later the owner of every generated call and method handle.
		sweaver.collectClass(access, name);
		// The generated invokedynamic sites use MethodHandles.Lookup, so an InnerClasses entry for
		// it is added, but only when none was seen before; this avoids a duplicate entry.
		if(isWeave()&&!sweaver.lookupInnerClass) {
			visitInnerClass("java/lang/invoke/MethodHandles$Lookup","java/lang/invoke/MethodHandles","Lookup",Opcodes.ACC_PUBLIC+Opcodes.ACC_STATIC+Opcodes.ACC_FINAL);
		}
		super.visit(version, access, name, signature, superName, interfaces);
	}
	
	@Override
    public void visitInnerClass(final String name, final String outerName,
            final String innerName, final int access) {
		super.visitInnerClass(name,outerName,innerName,access);
		// The entry is forwarded first and then flagged, so a Lookup entry seen during inspection
		// stops visit from adding another when weaving; the entry added by visit also passes
		// through here.
		if(name.equals("java/lang/invoke/MethodHandles$Lookup")) {
			sweaver.lookupInnerClass = true;
		}
	}
	@Override
	public MethodVisitor visitMethod(final int access, final String name, final String descriptor, final String signature, final String[] exceptions) {
		// Masks the access flags: constructors, synthetic methods and abstract methods are never
		// collected or woven, because they either have no body to move or come from the compiler.
		boolean isSynthetic = (access&Opcodes.ACC_SYNTHETIC)>0;
		boolean isAbstract = (access&Opcodes.ACC_ABSTRACT)>0;
		if(!name.equals("<init>")&&!isSynthetic&&!isAbstract&&isInspect()) {
			// With no delegate in inspect mode, super.visitMethod returns null and its result is
			// dropped; the ServiceMethodVisitor has nothing to forward to and only reports to the
			// weaver under swKey.
			String swKey = sweaver.collectMethod(access, name, descriptor, signature, exceptions);
			super.visitMethod(access, name, descriptor, signature, exceptions);
			ServiceMethodVisitor tmv = new ServiceMethodVisitor();
			tmv.setServiceWeaver(sweaver);
			tmv.setMethodKey(swKey);
			return tmv;
		}
		else if(!name.equals("<init>")&&!isSynthetic&&!isAbstract&&isWeave()) {
			// The key is rebuilt from name and descriptor. A method the inspect pass did not
			// register has no metadata and is copied unchanged.
			String mKey = sweaver.getMethodKey(name, descriptor);
			ServiceWeaver.ServiceMeta serviceMeta = sweaver.getServiceMeta(mKey);
			if(null==serviceMeta) {
				return super.visitMethod(access, name, descriptor, signature, exceptions);
			}
			else {
				// the original body is renamed to the inner method; the public one is woven in visitEnd
				String innerName = serviceMeta.getInnerName();
				int innerAccess = serviceMeta.getInnerAccess();
				// Keeps the descriptor and changes only name and access. This lets the wrapper and
				// the lambda call the moved body with exactly the original arguments.
				MethodVisitor mv = super.visitMethod(innerAccess, innerName, descriptor, signature, exceptions);
				ServiceMethodVisitor tmv = new ServiceMethodVisitor(mv);
				tmv.setServiceWeaver(sweaver);
				tmv.setMethodKey(mKey);
				return tmv;
			}
		}
		return super.visitMethod(access, name, descriptor, signature, exceptions);
	}
	@Override
	public void visitEnd() {
		// Wrappers are added at the end, after every method body has been visited. Each entry in
		// metaMap gets one wrapper and one lambda; static entries need INVOKESTATIC and have no
		// receiver.
		if(isWeave()) {
			sweaver.metaMap.values().stream().forEach(meta->{
				if(meta.isStatic()) {
					weaveStaticMethods(meta);
				}
				else {
					weaveNormalMethods(meta);
				}
			});
			
		}
		super.visitEnd();
	}
	/**
	 * Emits the instance wrapper and its lambda. Slot 0 holds this, the arguments follow, and the
	 * context takes the next free slot.
	 */
	public void weaveNormalMethods(ServiceWeaver.ServiceMeta serviceMeta) {
		Type methodType = Type.getMethodType(serviceMeta.descriptor);
		Type[] argTypes = methodType.getArgumentTypes();
		Type returnType = methodType.getReturnType();
		// Non-null only for the eight primitive returns, and wrapperClazz is then its box, e.g.
		// int gives Integer; void and references give null.
		Class primitive = parsePrimitive(returnType);
		Class wrapperClazz = null;
		if(null!=primitive) {
			wrapperClazz = Primitives.wrap(primitive);
		}
		// local slot for the context, after this and the arguments
		int cnt = 1;
		// long and double take two slots: for (String, double) the context slot is 1 + 1 + 2 = 4.
		for(int i=0;i<argTypes.length;i++) {
			if(argTypes[i].getSize() == 2) {
				cnt+=2;
			}
			else {
				cnt+=1;
			}
		}
		boolean isVoid = serviceMeta.isVoid();
		ServiceWeaver.TranSetting tranSetting = serviceMeta.tranSetting;
		MethodVisitor methodVisitor = cw.visitMethod(serviceMeta.access, serviceMeta.name, serviceMeta.descriptor, serviceMeta.signature, serviceMeta.exceptions);
		methodVisitor.visitCode();
		Label start = new Label();
		methodVisitor.visitLabel(start);
		// Fetches the context once and keeps it in slot cnt, where both branches reload it.
		methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, TYPE_CONTEXT.getInternalName(), "instance", "()"+TYPE_CONTEXT.getDescriptor(), false);
		methodVisitor.visitVarInsn(Opcodes.ASTORE, cnt);
		
		Label contextStart = new Label();
		methodVisitor.visitLabel(contextStart);
		
		methodVisitor.visitVarInsn(Opcodes.ALOAD, cnt);
		// The isolation constant is loaded by name: a setting whose name() is READ_COMMITTED emits
		// GETSTATIC TransactionIsolationLevel.READ_COMMITTED. That name must therefore exist in
		// Jdbi's enum, or a NoSuchFieldError follows at run time.
		methodVisitor.visitFieldInsn(Opcodes.GETSTATIC, "org/jdbi/v3/core/transaction/TransactionIsolationLevel", tranSetting.getIsolation().name(), "Lorg/jdbi/v3/core/transaction/TransactionIsolationLevel;");
		// Pushes readOnly as 0 or 1 and the data source as a string constant. The stack (context,
		// isolation, int, String) then matches the isInTransaction descriptor.
		methodVisitor.visitInsn(tranSetting.isReadOnly()?Opcodes.ICONST_1:Opcodes.ICONST_0);
		methodVisitor.visitLdcInsn(tranSetting.getDataSource());
		methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, TYPE_CONTEXT.getInternalName(), "isInTransaction", "(Lorg/jdbi/v3/core/transaction/TransactionIsolationLevel;ZLjava/lang/String;)Z", false);
		Label notInTransaction = new Label();
		// A result of 0 (false) jumps to the path that opens a transaction; any other value falls
		// through to the direct call.
		methodVisitor.visitJumpInsn(Opcodes.IFEQ, notInTransaction);
		Label inTransactionStart = new Label();
		methodVisitor.visitLabel(inTransactionStart);
		// Already inside a matching transaction, so the inner method is called directly with this
		// and the reloaded arguments, and the wrapper starts no transaction of its own.
		methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
		int pos = 1;
		for(int i=0;i<argTypes.length;i++) {
			// getOpcode(ILOAD) picks the load for each type (LLOAD for long, DLOAD for double,
			// ALOAD for references). pos moves two slots for long and double, so (String, long,
			// int) loads slots 1, 2 and 4.
			methodVisitor.visitVarInsn(argTypes[i].getOpcode(Opcodes.ILOAD), pos);
			if(argTypes[i].getSize() == 2) {
				pos+=2;
			}
			else {
				pos+=1;
			}
		}
		if(isVoid) {
			methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, sweaver.name, serviceMeta.getInnerName(), serviceMeta.descriptor, false);
			methodVisitor.visitInsn(Opcodes.RETURN);
		}
		else {
			methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, sweaver.name, serviceMeta.getInnerName(), serviceMeta.descriptor, false);
			if(null!=primitive) {
				// getOpcode(IRETURN) maps the return type, e.g. long to LRETURN, double to
				// DRETURN, and int, boolean or char to IRETURN.
				methodVisitor.visitInsn(returnType.getOpcode(Opcodes.IRETURN));
			}
			else {
				methodVisitor.visitInsn(Opcodes.ARETURN);
			}
		}
		// Reached only through the jump, since the direct branch returns; the operand stack is
		// empty here.
		methodVisitor.visitLabel(notInTransaction);
		// Tells the verifier that one local, the JdbiContext in slot cnt, is appended to the
		// parameter locals at this jump target.
		methodVisitor.visitFrame(Opcodes.F_APPEND,1, new Object[] {TYPE_CONTEXT.getInternalName()}, 0, null);
		// Builds the stack context, isolation, this, arguments. The invokedynamic consumes this
		// and the arguments, leaving context, isolation and the lambda for the transaction call.
		methodVisitor.visitVarInsn(Opcodes.ALOAD, cnt);
		methodVisitor.visitFieldInsn(Opcodes.GETSTATIC, "org/jdbi/v3/core/transaction/TransactionIsolationLevel", tranSetting.getIsolation().name(), "Lorg/jdbi/v3/core/transaction/TransactionIsolationLevel;");
		methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
		pos = 1;
        for(int i=0;i<argTypes.length;i++) {
        	methodVisitor.visitVarInsn(argTypes[i].getOpcode(Opcodes.ILOAD), pos);
        	if(argTypes[i].getSize() == 2) {
				pos+=2;
			}
			else {
				pos+=1;
			}
		}
		// For class com/x/Svc with (String, int) and an int result, the captured values are
		// "Lcom/x/Svc;Ljava/lang/String;I" and lambdaDesc is
		// "(Ljava/lang/String;ILorg/jdbi/v3/core/Handle;)Ljava/lang/Integer;".
		String dynamicDesc = getDynamicDescriptor(sweaver.name,argTypes);
		String lambdaDesc = getLambdaDescriptor(argTypes,Type.getType(Handle.class),returnType);
		if(isVoid) {
			// LambdaMetafactory binds the captured receiver and arguments to the private lambda
			// through H_INVOKESPECIAL. The Handle passed to useHandle arrives as the lambda's last
			// parameter, because captured values come first.
			methodVisitor.visitInvokeDynamicInsn("useHandle", "("+dynamicDesc+")Lorg/jdbi/v3/core/HandleConsumer;", new org.objectweb.asm.Handle(Opcodes.H_INVOKESTATIC, "java/lang/invoke/LambdaMetafactory", "metafactory", "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;", false), new Object[]{Type.getType("(Lorg/jdbi/v3/core/Handle;)V"), new org.objectweb.asm.Handle(Opcodes.H_INVOKESPECIAL, sweaver.name, serviceMeta.lambdaName, lambdaDesc, false), Type.getType("(Lorg/jdbi/v3/core/Handle;)V")});
			methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, TYPE_CONTEXT.getInternalName(), "useTransaction", "(Lorg/jdbi/v3/core/transaction/TransactionIsolationLevel;Lorg/jdbi/v3/core/HandleConsumer;)V", false);
			methodVisitor.visitInsn(Opcodes.RETURN);
		}
		else {
			// The erased interface type returns Object, while the instantiated type names the
			// boxed or reference result, which is why lambdaDesc returns a box for primitives.
			methodVisitor.visitInvokeDynamicInsn("withHandle", "("+dynamicDesc+")Lorg/jdbi/v3/core/HandleCallback;", new org.objectweb.asm.Handle(Opcodes.H_INVOKESTATIC, "java/lang/invoke/LambdaMetafactory", "metafactory", "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;", false), new Object[]{Type.getType("(Lorg/jdbi/v3/core/Handle;)Ljava/lang/Object;"), new org.objectweb.asm.Handle(Opcodes.H_INVOKESPECIAL, sweaver.name, serviceMeta.lambdaName, lambdaDesc, false), Type.getType("(Lorg/jdbi/v3/core/Handle;)"+(null!=primitive?Type.getDescriptor(wrapperClazz):returnType.getDescriptor()))});
			// inTransaction returns Object, so the result is cast back to the reference type, or
			// cast to the wrapper and then unboxed.
			methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, TYPE_CONTEXT.getInternalName(), "inTransaction", "(Lorg/jdbi/v3/core/transaction/TransactionIsolationLevel;Lorg/jdbi/v3/core/HandleCallback;)Ljava/lang/Object;", false);
			if(null==primitive) {
				methodVisitor.visitTypeInsn(Opcodes.CHECKCAST, returnType.getInternalName());
				methodVisitor.visitInsn(Opcodes.ARETURN);
			}
			else {
				methodVisitor.visitTypeInsn(Opcodes.CHECKCAST, Type.getInternalName(wrapperClazz));
				// Builds the unboxing method name, e.g. int gives "intValue", called on
				// java/lang/Integer with descriptor "()I".
				String valueMethod = primitive.getCanonicalName()+"Value";
				methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL,Type.getType(wrapperClazz).getInternalName(), valueMethod, "()"+Type.getType(primitive).getDescriptor(), false);
				if(null!=primitive) {
					methodVisitor.visitInsn(returnType.getOpcode(Opcodes.IRETURN));
				}
				else {
					methodVisitor.visitInsn(Opcodes.ARETURN);
				}
			}
		}
		Label end = new Label();
		methodVisitor.visitLabel(end);
		// Writes local names for this and the arguments from vars, indexes 0 through
		// argTypes.length, with slots advanced by descriptor size. vars therefore needs at least
		// that many entries, in parameter order.
		pos=0;
		for(int idx=0;idx<argTypes.length+1;idx++) {
			ServiceWeaver.VariableMeta vmeta = serviceMeta.vars.get(idx);
			methodVisitor.visitLocalVariable(vmeta.name, vmeta.descriptor, vmeta.signature, start, end, pos);
			if(Type.getType(vmeta.descriptor).getSize() == 2) {
				pos+=2;
			}
			else {
				pos+=1;
			}
		}
		// The context is in scope only from after its store to the end.
		methodVisitor.visitLocalVariable("context", TYPE_CONTEXT.getDescriptor(), null, contextStart, end, pos);
		methodVisitor.visitMaxs(5, 5);
		methodVisitor.visitEnd();
		
		// The lambda is a private synthetic instance method taking the arguments plus a Handle,
		// and it declares the original exceptions. It never loads the handle and only forwards to
		// the inner method.
		methodVisitor = cw.visitMethod(Opcodes.ACC_PRIVATE+Opcodes.ACC_SYNTHETIC, serviceMeta.lambdaName, lambdaDesc, null, serviceMeta.exceptions);
		methodVisitor.visitCode();
		Label lambdaStart = new Label();
		methodVisitor.visitLabel(lambdaStart);
		methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
		pos = 1;
        for(int i=0;i<argTypes.length;i++) {
        	methodVisitor.visitVarInsn(argTypes[i].getOpcode(Opcodes.ILOAD), pos);
        	if(argTypes[i].getSize() == 2) {
				pos+=2;
			}
			else {
				pos+=1;
			}
		}
		methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, sweaver.name, serviceMeta.getInnerName(), serviceMeta.descriptor, false);
		if(isVoid) {
			methodVisitor.visitInsn(Opcodes.RETURN);
		}
		else if(null==primitive){
			methodVisitor.visitInsn(Opcodes.ARETURN);
		}
		else {
			// Boxes a primitive result with valueOf, e.g. Integer.valueOf(I), so it matches
			// HandleCallback's Object return.
			methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(wrapperClazz), "valueOf", "("+Type.getDescriptor(primitive)+")"+Type.getDescriptor(wrapperClazz), false);
			methodVisitor.visitInsn(Opcodes.ARETURN);
		}
		Label lambdaEnd = new Label();
		methodVisitor.visitLabel(lambdaEnd);
		pos=0;
		for(int idx=0;idx<argTypes.length+1;idx++) {
			ServiceWeaver.VariableMeta vmeta = serviceMeta.vars.get(idx);
			methodVisitor.visitLocalVariable(vmeta.name, vmeta.descriptor, vmeta.signature, lambdaStart, lambdaEnd, pos);
			if(Type.getType(vmeta.descriptor).getSize() == 2) {
				pos+=2;
			}
			else {
				pos+=1;
			}
		}
		// The handle occupies the slot after the arguments, which is its position in lambdaDesc.
		methodVisitor.visitLocalVariable("handle", "Lorg/jdbi/v3/core/Handle;", null, lambdaStart, lambdaEnd, pos);
		methodVisitor.visitMaxs(4, 5);
		methodVisitor.visitEnd();
	}
	
	/**
	 * Same shape as the instance case without a receiver: arguments start at slot 0, calls use
	 * INVOKESTATIC, and the lambda is private static, referenced through H_INVOKESTATIC.
	 */
	public void weaveStaticMethods(ServiceWeaver.ServiceMeta serviceMeta) {
		Type methodType = Type.getMethodType(serviceMeta.descriptor);
		Type[] argTypes = methodType.getArgumentTypes();
		Type returnType = methodType.getReturnType();
		// local slot for the context, after the arguments (no receiver)
		int cnt = 0;
		for(int i=0;i<argTypes.length;i++) {
			if(argTypes[i].getSize() == 2) {
				cnt+=2;
			}
			else {
				cnt+=1;
			}
		}
		boolean isVoid = serviceMeta.isVoid();
		Class primitive = parsePrimitive(returnType);
		Class wrapperClazz = null;
		if(null!=primitive) {
			wrapperClazz = Primitives.wrap(primitive);
		}
		ServiceWeaver.TranSetting tranSetting = serviceMeta.tranSetting;
		MethodVisitor methodVisitor = cw.visitMethod(serviceMeta.access, serviceMeta.name, serviceMeta.descriptor, serviceMeta.signature, serviceMeta.exceptions);
		methodVisitor.visitCode();
		Label start = new Label();
		methodVisitor.visitLabel(start);
		methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, TYPE_CONTEXT.getInternalName(), "instance", "()"+TYPE_CONTEXT.getDescriptor(), false);
		methodVisitor.visitVarInsn(Opcodes.ASTORE, cnt);
		
		Label contextStart = new Label();
		methodVisitor.visitLabel(contextStart);
		
		methodVisitor.visitVarInsn(Opcodes.ALOAD, cnt);
		methodVisitor.visitFieldInsn(Opcodes.GETSTATIC, "org/jdbi/v3/core/transaction/TransactionIsolationLevel", tranSetting.getIsolation().name(), "Lorg/jdbi/v3/core/transaction/TransactionIsolationLevel;");
		methodVisitor.visitInsn(tranSetting.isReadOnly()?Opcodes.ICONST_1:Opcodes.ICONST_0);
		methodVisitor.visitLdcInsn(tranSetting.getDataSource());
		methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, TYPE_CONTEXT.getInternalName(), "isInTransaction", "(Lorg/jdbi/v3/core/transaction/TransactionIsolationLevel;ZLjava/lang/String;)Z", false);
		Label notInTransaction = new Label();
		methodVisitor.visitJumpInsn(Opcodes.IFEQ, notInTransaction);
		Label inTransactionStart = new Label();
		methodVisitor.visitLabel(inTransactionStart);
        // With no this, the arguments are reloaded from slot 0 upward.
        int pos = 0;
        for(int i=0;i<argTypes.length;i++) {
        	methodVisitor.visitVarInsn(argTypes[i].getOpcode(Opcodes.ILOAD), pos);
        	if(argTypes[i].getSize() == 2) {
				pos+=2;
			}
			else {
				pos+=1;
			}
		}
		if(isVoid) {
			methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, sweaver.name, serviceMeta.getInnerName(), serviceMeta.descriptor, false);
			methodVisitor.visitInsn(Opcodes.RETURN);
		}
		else {
			methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, sweaver.name, serviceMeta.getInnerName(), serviceMeta.descriptor, false);
			if(null!=primitive) {
				methodVisitor.visitInsn(returnType.getOpcode(Opcodes.IRETURN));
			}
			else {
				methodVisitor.visitInsn(Opcodes.ARETURN);
			}
		}
        methodVisitor.visitLabel(notInTransaction);
		methodVisitor.visitFrame(Opcodes.F_APPEND,1, new Object[] {TYPE_CONTEXT.getInternalName()}, 0, null);
		methodVisitor.visitVarInsn(Opcodes.ALOAD, cnt);
		methodVisitor.visitFieldInsn(Opcodes.GETSTATIC, "org/jdbi/v3/core/transaction/TransactionIsolationLevel", tranSetting.getIsolation().name(), "Lorg/jdbi/v3/core/transaction/TransactionIsolationLevel;");
		pos = 0;
        for(int i=0;i<argTypes.length;i++) {
        	methodVisitor.visitVarInsn(argTypes[i].getOpcode(Opcodes.ILOAD), pos);
        	if(argTypes[i].getSize() == 2) {
				pos+=2;
			}
			else {
				pos+=1;
			}
		}
        // A null name captures only the arguments, e.g. (String, int) gives "Ljava/lang/String;I".
        String dynamicDesc = getDynamicDescriptor(null,argTypes);
        String lambdaDesc = getLambdaDescriptor(argTypes,Type.getType(Handle.class),returnType);
		if(isVoid) {
			methodVisitor.visitInvokeDynamicInsn("useHandle", "("+dynamicDesc+")Lorg/jdbi/v3/core/HandleConsumer;", new org.objectweb.asm.Handle(Opcodes.H_INVOKESTATIC, "java/lang/invoke/LambdaMetafactory", "metafactory", "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;", false), new Object[]{Type.getType("(Lorg/jdbi/v3/core/Handle;)V"), new org.objectweb.asm.Handle(Opcodes.H_INVOKESTATIC, sweaver.name, serviceMeta.lambdaName, lambdaDesc, false), Type.getType("(Lorg/jdbi/v3/core/Handle;)V")});
			methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, TYPE_CONTEXT.getInternalName(), "useTransaction", "(Lorg/jdbi/v3/core/transaction/TransactionIsolationLevel;Lorg/jdbi/v3/core/HandleConsumer;)V", false);
			methodVisitor.visitInsn(Opcodes.RETURN);
		}
		else {
			methodVisitor.visitInvokeDynamicInsn("withHandle", "("+dynamicDesc+")Lorg/jdbi/v3/core/HandleCallback;", new org.objectweb.asm.Handle(Opcodes.H_INVOKESTATIC, "java/lang/invoke/LambdaMetafactory", "metafactory", "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;", false), new Object[]{Type.getType("(Lorg/jdbi/v3/core/Handle;)Ljava/lang/Object;"), new org.objectweb.asm.Handle(Opcodes.H_INVOKESTATIC, sweaver.name, serviceMeta.lambdaName, lambdaDesc, false), Type.getType("(Lorg/jdbi/v3/core/Handle;)"+(null!=primitive?Type.getDescriptor(wrapperClazz):returnType.getDescriptor()))});
			methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, TYPE_CONTEXT.getInternalName(), "inTransaction", "(Lorg/jdbi/v3/core/transaction/TransactionIsolationLevel;Lorg/jdbi/v3/core/HandleCallback;)Ljava/lang/Object;", false);
			if(null==primitive) {
				methodVisitor.visitTypeInsn(Opcodes.CHECKCAST, returnType.getInternalName());
				methodVisitor.visitInsn(Opcodes.ARETURN);
			}
			else {
				methodVisitor.visitTypeInsn(Opcodes.CHECKCAST, Type.getInternalName(wrapperClazz));
				String valueMethod = primitive.getCanonicalName()+"Value";
				methodVisitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL,Type.getType(wrapperClazz).getInternalName(), valueMethod, "()"+Type.getType(primitive).getDescriptor(), false);
				if(null!=primitive) {
					methodVisitor.visitInsn(returnType.getOpcode(Opcodes.IRETURN));
				}
				else {
					methodVisitor.visitInsn(Opcodes.ARETURN);
				}
			}
		}
		Label end = new Label();
		methodVisitor.visitLabel(end);
		pos=0;
		// Lists only the arguments, starting at vars index 0, because a static method has no this
		// entry.
		for(int idx=0;idx<argTypes.length;idx++) {
			ServiceWeaver.VariableMeta vmeta = serviceMeta.vars.get(idx);
			methodVisitor.visitLocalVariable(vmeta.name, vmeta.descriptor, vmeta.signature, start, end, pos);
			if(Type.getType(vmeta.descriptor).getSize() == 2) {
				pos+=2;
			}
			else {
				pos+=1;
			}
		}
		methodVisitor.visitLocalVariable("context", TYPE_CONTEXT.getDescriptor(), null, start, end, pos);
		methodVisitor.visitMaxs(4, 4);
		methodVisitor.visitEnd();
		
		// Static lambda: it takes the arguments plus a Handle and forwards them to the inner
		// static method.
		methodVisitor = cw.visitMethod(Opcodes.ACC_PRIVATE+Opcodes.ACC_STATIC+Opcodes.ACC_SYNTHETIC, serviceMeta.lambdaName, lambdaDesc, null, serviceMeta.exceptions);
		methodVisitor.visitCode();
		Label lambdaStart = new Label();
		methodVisitor.visitLabel(lambdaStart);
		pos = 0;
        for(int i=0;i<argTypes.length;i++) {
        	methodVisitor.visitVarInsn(argTypes[i].getOpcode(Opcodes.ILOAD), pos);
        	if(argTypes[i].getSize() == 2) {
				pos+=2;
			}
			else {
				pos+=1;
			}
		}
		methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, sweaver.name, serviceMeta.getInnerName(), serviceMeta.descriptor, false);
		if(isVoid) {
			methodVisitor.visitInsn(Opcodes.RETURN);
		}
		else if(null==primitive){
			methodVisitor.visitInsn(Opcodes.ARETURN);
		}
		else {
			methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(wrapperClazz), "valueOf", "("+Type.getDescriptor(primitive)+")"+Type.getDescriptor(wrapperClazz), false);
			methodVisitor.visitInsn(Opcodes.ARETURN);
		}
		Label lambdaEnd = new Label();
		methodVisitor.visitLabel(lambdaEnd);
		pos=0;
		for(int idx=0;idx<argTypes.length;idx++) {
			ServiceWeaver.VariableMeta vmeta = serviceMeta.vars.get(idx);
			methodVisitor.visitLocalVariable(vmeta.name, vmeta.descriptor, vmeta.signature, lambdaStart, lambdaEnd, pos);
			if(Type.getType(vmeta.descriptor).getSize() == 2) {
				pos+=2;
			}
			else {
				pos+=1;
			}
		}
		methodVisitor.visitLocalVariable("handle", "Lorg/jdbi/v3/core/Handle;", null, lambdaStart, lambdaEnd, pos);
		methodVisitor.visitMaxs(3, 4);
		methodVisitor.visitEnd();
	}
	/**
	 * Returns the call-site parameter list without parentheses, which the caller wraps. A non-null
	 * owner name is prepended as the captured receiver.
	 */
	private String getDynamicDescriptor(String name,Type[] argTypes) {
		StringBuffer buf = new StringBuffer();
		if(null!=name) {
			buf.append('L').append(name).append(';');
		}
        for(Type type:argTypes) {
        	buf.append(type.getDescriptor());
        }
		return buf.toString();
	}
	/**
	 * Returns a full method descriptor: the arguments, then the extra type, then the result. For
	 * void, parsePrimitive returns null, so "V" is appended unchanged.
	 */
	private String getLambdaDescriptor(Type[] argTypes,Type extraType,Type returnType) {
		StringBuffer buf = new StringBuffer();
        buf.append('(');
        for(Type type:argTypes) {
        	buf.append(type.getDescriptor());
        }
        buf.append(extraType.getDescriptor()).append(')');
        
        // primitive results are boxed so the lambda can serve as a HandleCallback
        Class primitive = parsePrimitive(returnType);
        if(null==primitive) {
        	buf.append(returnType.getDescriptor());
        }
        else {
        	buf.append(Type.getDescriptor(Primitives.wrap(primitive)));
        }
		return buf.toString();
	}
	/**
	 * Matches on Type.getClassName. "void", array names such as "int[]" and class names all reach
	 * the default branch and return null, which callers treat as a void or reference result.
	 */
	private Class<?> parsePrimitive(Type returnType){
		switch(returnType.getClassName()) {
		case "boolean":
			return Boolean.TYPE;
		case "byte":
			return Byte.TYPE;
		case "short":
			return Short.TYPE;
		case "int":
			return Integer.TYPE;
		case "long":
			return Long.TYPE;
		case "float":
			return Float.TYPE;
		case "double":
			return Double.TYPE;
		case "char":
			return Character.TYPE;
		default:
			break;
		}
		return null;
	}
}
