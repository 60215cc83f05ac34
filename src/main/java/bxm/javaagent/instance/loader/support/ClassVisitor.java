package bxm.javaagent.instance.loader.support;

import java.net.URL;

import org.objectweb.asm.commons.EmptyVisitor;

/**
 * Records the class metadata while ASM reads the class. The resource is kept by MetadataReader.
 */
public class ClassVisitor extends EmptyVisitor implements ClassMetadata {

	private String className;

	public ClassVisitor(URL resource) {
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		this.className = name.replace('/', '.');
	}

	public String getClassName() {
		return this.className;
	}
}
