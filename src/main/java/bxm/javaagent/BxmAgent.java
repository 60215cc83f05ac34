package bxm.javaagent;

import bxm.javaagent.instance.loader.classloading.instrument.ManagedServiceOperationTransfomer;

import java.lang.instrument.Instrumentation;

public class BxmAgent {
	private static Instrumentation instrumentation;
	
	/**
	 * Called at JVM start; agentmain does the same when attached later. Each call keeps the
	 * Instrumentation and registers one more transformer.
	 */
	public static void premain(String args, Instrumentation inst) throws Exception {
		instrumentation = inst;
		instrumentation.addTransformer(new ManagedServiceOperationTransfomer(inst));

	}

	public static void agentmain(String args, Instrumentation inst) throws Exception {
		instrumentation = inst;
		instrumentation.addTransformer(new ManagedServiceOperationTransfomer(inst));
	}
	
	public static void initialize() {
		if(instrumentation == null) {
			
		}
	}
}
