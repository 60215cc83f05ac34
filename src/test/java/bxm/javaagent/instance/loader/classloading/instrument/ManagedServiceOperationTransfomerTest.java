/*
 * Passes fixture class bytes through ManagedServiceOperationTransfomer as a redefinition and
 * defines the result in a fresh loader so the JVM verifies it. It then calls
 * executeServiceOperation by reflection to check dispatch by operation name and the error cases.
 * Further tests cover the IDE debug switch and the inputs that come back untouched.
 */
package bxm.javaagent.instance.loader.classloading.instrument;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.springframework.stereotype.Component;

import bxm.javaagent.fixture.DebugServiceFixture;
import bxm.javaagent.fixture.ServiceFixture;
import bxm.javaagent.fixture.TransactionalOnly;
import bxm.javaagent.fixture.TwoArgumentService;

class ManagedServiceOperationTransfomerTest {

	final ManagedServiceOperationTransfomer transformer = new ManagedServiceOperationTransfomer(null);

	static byte[] bytes(Class<?> type) throws Exception {
		InputStream in = type.getResourceAsStream(type.getSimpleName() + ".class");
		// b is the buffer ClassReader filled from the stream, the class file bytes as compiled.
		return new ClassReader(in).b;
	}

	/** Transforms as the JVM does for a redefinition of type. */
	byte[] redefine(Class<?> type) throws Exception {
		// A non-null class being redefined marks the call as a redefinition; a null one is a first
		// load.
		return transformer.transform(type.getClassLoader(), type.getName().replace('.', '/'), type, null, bytes(type));
	}

	/** Defines the bytes in a fresh loader, which verifies them, and returns an instance. */
	static Object instance(final String name, final byte[] b) throws Exception {
		// defineClass does not delegate, so each call gets its own class of that name beside the
		// one the parent loaded, which lets a test define a fixture twice.
		return new ClassLoader(ManagedServiceOperationTransfomerTest.class.getClassLoader()) {
			Class<?> define() {
				return defineClass(name, b, 0, b.length);
			}
		}.define().newInstance();
	}

	static Object execute(Object service, String operation, Object request) throws Throwable {
		Method m = service.getClass().getMethod("executeServiceOperation", String.class, Object.class);
		try {
			return m.invoke(service, operation, request);
		} catch (InvocationTargetException e) {
			// Unwraps the reflective wrapper so that assertions see the dispatcher's own
			// exception.
			throw e.getCause();
		}
	}

	@Test
	void hotSwappedServiceDispatchesByOperationName() throws Throwable {
		Object service = instance(ServiceFixture.class.getName(), redefine(ServiceFixture.class));

		assertEquals("found k", execute(service, "find", "k"));
		// Aa and BB have the same String hashCode, so these two calls show that each name still
		// reaches its own method.
		assertEquals("ABC", execute(service, "Aa", "abc"));
		assertEquals("abc", execute(service, "BB", "ABC"));
		assertNull(execute(service, "store(Ljava/lang/Object;)V", 5));
		assertEquals(3, execute(service, "size", "abc"));
		assertEquals("fixtureService", service.getClass().getAnnotation(Component.class).value());

		Throwable unknown = assertThrows(bxm.instance.ServiceNotFoundException.class, () -> execute(service, "missing", "x"));
		assertEquals("missing", unknown.getMessage());
		// An operation that is not exposed is left out of the dispatcher and fails like an unknown
		// name.
		assertThrows(bxm.instance.ServiceNotFoundException.class, () -> execute(service, "count", null), "not exposed");
		Throwable empty = assertThrows(IllegalArgumentException.class, () -> execute(service, "", "x"));
		assertEquals("operationName can not be null or empty.", empty.getMessage());
	}

	@Test
	void existingDispatcherIsKeptOrReplacedInIdeDebugMode() throws Throwable {
		String name = DebugServiceFixture.class.getName();
		// By default a class that already holds executeServiceOperation keeps it; with the
		// property set to true it is generated anew.
		assertEquals("original", execute(instance(name, redefine(DebugServiceFixture.class)), "echo", "x"));
		System.setProperty("bxm.enable.support.ide.debug", "true");
		try {
			assertEquals("echo x", execute(instance(name, redefine(DebugServiceFixture.class)), "echo", "x"));
		} finally {
			// Cleared so that later tests run with the default.
			System.clearProperty("bxm.enable.support.ide.debug");
		}
	}

	@Test
	void operationWithTwoArgumentsStopsTheRewrite() {
		AssertionError e = assertThrows(AssertionError.class, () -> redefine(TwoArgumentService.class));
		assertTrue(e.getMessage().contains("Ljava/lang/String;Ljava/lang/String;"));
	}

	@Test
	void firstLoadsAndClassesWithoutBxmServiceComeBackUnchanged() throws Exception {
		byte[] b = bytes(ServiceFixture.class);
		// A first load, with no class being redefined, returns the very same array.
		assertSame(b, transformer.transform(getClass().getClassLoader(), "bxm/javaagent/fixture/ServiceFixture", null, null, b));
		redefine(ServiceFixture.class);
		byte[] plain = bytes(TransactionalOnly.class);
		assertSame(plain, transformer.transform(getClass().getClassLoader(), "bxm/javaagent/fixture/TransactionalOnly", TransactionalOnly.class, null, plain));
	}

	@Test
	void shortNameDropsPackageAndGeneratedSuffix() {
		// The package and everything from $$ on are dropped, and the remaining $ becomes a dot; an
		// empty name is rejected.
		assertEquals("Outer.Inner", ManagedServiceOperationInterceptorClassAdapter.getShortName("a.b.Outer$Inner$$Enh"));
		assertEquals("Plain", ManagedServiceOperationInterceptorClassAdapter.getShortName("Plain"));
		assertThrows(IllegalArgumentException.class, () -> ManagedServiceOperationInterceptorClassAdapter.getShortName(""));
	}
}
