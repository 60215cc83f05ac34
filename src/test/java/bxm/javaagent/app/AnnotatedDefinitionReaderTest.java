/*
 * Runs AnnotatedDefinitionReader.defineAnnotatedResource on fixture metadata against an in-memory
 * registry. It checks which services and operations get registered and exposed, and which methods
 * land in the transaction map. A further test holds the four copies of determineManagedName to one
 * rule.
 */
package bxm.javaagent.app;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import bxm.javaagent.fixture.ServiceFixture;
import bxm.javaagent.fixture.TransactionalOnly;
import bxm.javaagent.instance.ServiceNotFoundException;
import bxm.javaagent.instance.ServiceOperationNotFoundException;
import bxm.javaagent.instance.loader.classloading.instrument.ManagedServiceOperationTransfomer;
import bxm.javaagent.instance.loader.support.MetadataReaderTest;
import bxm.javaagent.instance.loader.support.TargetMethodDefinition;
import bxm.javaagent.service.DeployedService;
import bxm.javaagent.service.DeployedServiceOperation;
import bxm.javaagent.service.Service;
import bxm.javaagent.service.ServiceOperation;

class AnnotatedDefinitionReaderTest {

	/**
	 * Registry backed by a HashMap; lookupService returns null for an unknown name, and
	 * registerService replaces any earlier entry under the same name.
	 */
	static class MapRegistry implements ServiceRegistry {
		final Map<String, Service> services = new HashMap<String, Service>();

		public Service lookupService(String serviceName) throws ServiceNotFoundException {
			return services.get(serviceName);
		}

		public ServiceOperation lookupServiceOperation(String serviceName, String operationName) throws ServiceOperationNotFoundException {
			return services.get(serviceName).getOperations().get(operationName);
		}

		public void registerService(String serviceName, Service service) {
			services.put(serviceName, service);
		}

		public boolean checkIfRegistered(String serviceName) {
			return services.containsKey(serviceName);
		}

		public int getServiceCount() {
			return services.size();
		}
	}

	@Test
	void registersTheExposedServiceWithItsOperationsAndTransactions() throws Exception {
		MapRegistry registry = new MapRegistry();
		DeployedService service = AnnotatedDefinitionReader.defineAnnotatedResource(MetadataReaderTest.read(ServiceFixture.class), registry);

		assertSame(service, registry.lookupService("fixtureService"));
		// Exactly one entry shows the service is registered once, under its annotated name.
		assertEquals(1, registry.getServiceCount());
		assertTrue(service.isExposed());
		assertTrue(service.isInstrumentable());

		ServiceOperation find = registry.lookupServiceOperation("fixtureService", "find");
		assertEquals("find", find.getMethodName());
		assertEquals("java.lang.String", find.getInputTypeName());
		assertTrue(find.isExposed());
		// store is keyed by its method name and descriptor, not by a short operation name.
		assertTrue(service.getOperations().get("store(Ljava/lang/Object;)V").isExposed());
		assertFalse(service.getOperations().get("count").isExposed(), "no argument, not exposed");
		// audit carries transaction settings yet is no operation, so the transaction map is filled
		// apart from the operations map.
		assertFalse(service.getOperations().containsKey("audit(Ljava/lang/String;)Ljava/lang/String;"));

		Map<TargetMethodDefinition, Map<String, Object>> tx = service.getTransactionInstrumentableMethods();
		// find's timeout comes from the transaction element nested in its operation annotation.
		assertEquals(30, tx.get(new TargetMethodDefinition("find", "(Ljava/lang/String;)Ljava/lang/String;")).get("timeout"));
		assertEquals(Boolean.TRUE, tx.get(new TargetMethodDefinition("audit", "(Ljava/lang/String;)Ljava/lang/String;")).get("readOnly"));
	}

	@Test
	void transactionalMethodsAloneAreNotRegistered() throws IOException {
		MapRegistry registry = new MapRegistry();
		DeployedService def = AnnotatedDefinitionReader.defineAnnotatedResource(MetadataReaderTest.read(TransactionalOnly.class), registry);
		// A class with only transactional methods yields a definition that is neither exposed nor
		// registered and is named after its class, while its transactional methods are still
		// recorded.
		assertEquals(0, registry.getServiceCount());
		assertFalse(def.isExposed());
		assertEquals(TransactionalOnly.class.getName(), def.getServiceName());
		assertTrue(def.getTransactionInstrumentableMethods().containsKey(new TargetMethodDefinition("save", "(Ljava/lang/String;)V")));
	}

	interface NameRule {
		String apply(Map<String, Object> attributes, String substitute);
	}

	@Test
	void managedNameRuleIsTheSameInEveryClass() {
		// The same rule lives in four classes; a change to one must be made in all of them or this
		// test fails.
		NameRule[] rules = { AnnotatedDefinitionReader::determineManagedName, DeployedService::determineManagedName,
				DeployedServiceOperation::determineManagedName, ManagedServiceOperationTransfomer::determineManagedName };
		for (NameRule rule : rules) {
			// Traces: a name with text wins (b); a blank or non-String name falls back to value
			// (a); an empty value with a null name, or no attributes at all, gives the substitute
			// (s).
			assertEquals("b", rule.apply(attributes("a", "b"), "s"));
			assertEquals("a", rule.apply(attributes("a", " "), "s"));
			assertEquals("a", rule.apply(attributes("a", 7), "s"));
			assertEquals("s", rule.apply(attributes("", null), "s"));
			assertEquals("s", rule.apply(null, "s"));
		}
	}

	static Map<String, Object> attributes(Object value, Object name) {
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("value", value);
		attributes.put("name", name);
		return attributes;
	}
}
