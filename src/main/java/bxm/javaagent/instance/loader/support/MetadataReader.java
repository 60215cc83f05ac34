/*
 * Bundles the metadata of one class resource: a plain class visitor and an annotation visitor,
 * both filled from one ClassReader, plus the resource URL and a last-modified stamp. One
 * constructor runs both passes itself, while the other wraps visitors built elsewhere. clear
 * empties only the annotation data.
 */
package bxm.javaagent.instance.loader.support;

import java.net.URL;

import org.objectweb.asm.ClassReader;

/**
 * 元数据读取器实现类
 *
 */
public class MetadataReader {
	
	/**
	 * 元数据资源
	 * 
	 */
	private URL resource;
	
	/**
	 * 类元数据
	 * 
	 */
	private ClassVisitor clsVisitor;

	/**
	 * 最后修改时间戳
	 * 
	 */
	private Long lastModified;

	/**
	 * 注解类访问者实现
	 * 
	 */
	private AnnotatedClassVisitor annotatedClsVisitor;
	
	public MetadataReader(URL resource, ClassReader classReader, ClassLoader classLoader, Long lastModified) {

		this.resource = resource;
		this.clsVisitor = new ClassVisitor(this.resource);
		// Two full passes are made, one per visitor. SKIP_DEBUG and SKIP_FRAMES make ASM skip
		// debug attributes such as line numbers and local variable names, and stack map frames, so
		// those never reach either visitor.
		classReader.accept(this.clsVisitor, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
		
		// The loader goes only to the annotation visitor, which keeps it as a weak reference.
		this.annotatedClsVisitor = new AnnotatedClassVisitor(this.resource, classLoader);
		classReader.accept(this.annotatedClsVisitor, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
		
		this.lastModified = lastModified;
	}
	
	public MetadataReader(URL resource, ClassVisitor classMetadata, 
			AnnotatedClassVisitor annotationMetadata, Long lastModified){
		
		this.resource = resource;
		this.clsVisitor = classMetadata;
		this.annotatedClsVisitor = annotationMetadata;
		
		this.lastModified = lastModified;
	}
	
	/**
	 * 获取类元数据
	 * @return
	 */
	public ClassMetadata getClassMetadata() {
		return this.clsVisitor;
	}
	
	/**
	 * 获取注解类元数据
	 * @return
	 */
	public AnnotationMetadata getAnnotationMetadata(){
		return this.annotatedClsVisitor;
	}
	
	public Long lastModified(){
		return this.lastModified;
	}

	public void setResourceURL(URL resource){
		this.resource = resource;
	}
	
	public URL getResourceURL(){
		return this.resource;
	}
	
	public void clear(){
		
		// The guard covers a null annotation visitor, which the second constructor stores as
		// given; the class visitor is left untouched.
		if(this.annotatedClsVisitor != null){
			this.annotatedClsVisitor.clear();
		}
	}
	
}
