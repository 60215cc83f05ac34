/*
 * Reads ServiceFixture with MetadataReader and checks the AnnotationMetadata queries for class,
 * field, method and parameter annotations. It shows that attributes left out take the annotation's
 * declared defaults and that array values come back as lists.
 */
package bxm.javaagent.instance.loader.support;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.commons.Method;

import bxm.javaagent.fixture.Codes;
import bxm.javaagent.fixture.ServiceFixture;

public class MetadataReaderTest {

	static final String SERVICE = "bxm.container.annotation.BxmService";
	static final String OPERATION = "bxm.container.annotation.BxmServiceOperation";
	static final String QUALIFIER = "org.springframework.beans.factory.annotation.Qualifier";

	/**
	 * Public and static so that other tests can build metadata for a fixture class; ClassReader
	 * loads the bytes by class name.
	 */
	public static MetadataReader read(Class<?> type) throws IOException {
		return new MetadataReader(null, new ClassReader(type.getName()), type.getClassLoader(), 0L);
	}

	@Test
	void readsClassFieldMethodAndParameterAnnotationsWithDefaults() throws IOException {
		MetadataReader reader = read(ServiceFixture.class);
		AnnotationMetadata meta = reader.getAnnotationMetadata();
		assertEquals(ServiceFixture.class.getName(), reader.getClassMetadata().getClassName());

		Map<String, Object> service = meta.getAnnotationAttributes(SERVICE);
		assertEquals("fixtureService", service.get("name"));
		// Defaults declared on the annotation type are filled in, so an omitted value reads as an
		// empty string.
		assertEquals("", service.get("value"));
		// Meta-annotation types are those on the annotation type itself, such as its Retention and
		// Target.
		assertTrue(meta.getMetaAnnotationTypes(SERVICE).contains("java.lang.annotation.Retention"));
		assertTrue(meta.hasMetaAnnotation("java.lang.annotation.Target"));

		assertArrayEquals(new String[] { "repository" }, meta.getAnnotatedFields(QUALIFIER));
		assertEquals("main", meta.getAnnotatedFieldAttributes(QUALIFIER, "repository").get("value"));
		assertTrue(meta.getFieldMetaAnnotationTypes(QUALIFIER, "repository").contains("java.lang.annotation.Inherited"));

		Method find = new Method("find", "(Ljava/lang/String;)Ljava/lang/String;");
		assertTrue(Arrays.asList(meta.getAnnotatedMethods(OPERATION)).contains(find));
		assertEquals(Collections.singleton(OPERATION), meta.getAnnotatedMethodAnnotationTypes(find));
		Map<String, Object> operation = meta.getAnnotatedMethodAttributes(OPERATION, find);
		assertEquals("find", operation.get("value"));
		assertEquals("", operation.get("name"));
		Map<?, ?> transaction = (Map<?, ?>) operation.get("transaction");
		assertEquals(30, transaction.get("timeout"));
		// Nested annotations come back as maps with their own defaults filled in, here isolation
		// -1.
		assertEquals(-1, transaction.get("isolation"));

		// Parameter annotations are reported by zero-based index.
		assertArrayEquals(new Integer[] { 0 }, meta.getAnnotatedMethodParameters(QUALIFIER, find));
		assertEquals("", meta.getAnnotatedMethodParameterAttributes(QUALIFIER, find, 0).get("value"));
		assertTrue(meta.hasMethodParameterMetaAnnotation("java.lang.annotation.Documented"));
		// A qualifier on a parameter does not make the method count as annotated with it.
		assertFalse(meta.hasAnnotatedMethod(QUALIFIER));

		// an operation that leaves transaction out gets the default @TransactionAttributes
		Map<?, ?> defaults = (Map<?, ?>) meta.getAnnotatedMethodAttributes(OPERATION, "store", "(Ljava/lang/Object;)V").get("transaction");
		assertEquals(0, defaults.get("propagation"));
		assertEquals(Boolean.FALSE, defaults.get("readOnly"));
		// An empty Class array default becomes an empty list.
		assertEquals(Collections.emptyList(), defaults.get("rollbackFor"));
	}

	@Test
	void nestedAndArrayValuesStayOffTheClassAndPrimitiveArrayDefaultsBecomeLists() throws IOException {
		AnnotationMetadata meta = read(ServiceFixture.class).getAnnotationMetadata();
		// Types met only nested inside another annotation or on a method have no class-level
		// meta-annotation entry, so the lookup gives null.
		assertNull(meta.getMetaAnnotationTypes("bxm.transaction.annotation.TransactionAttributes"));
		assertNull(meta.getMetaAnnotationTypes(Codes.class.getName()));

		Map<String, Object> codes = meta.getAnnotatedMethodAttributes(Codes.class.getName(), "audit", "(Ljava/lang/String;)Ljava/lang/String;");
		assertEquals(Arrays.asList("a"), codes.get("names"));
		// Primitive arrays become lists of boxed values, both on the method's annotation and
		// inside a nested one, where a long element reads as 3L.
		assertEquals(Arrays.asList(1, 2), codes.get("value"));
		assertEquals(Arrays.asList(3L), ((Map<?, ?>) codes.get("nested")).get("value"));
	}
}
