package bxm.javaagent;

import bxm.javaagent.instance.loader.classloading.instrument.ManagedServiceOperationTransfomer;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;

import com.sun.tools.attach.VirtualMachine;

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
	
	/**
	 * Attaches this agent's own jar to the running JVM when it was not loaded at start, so that
	 * agentmain runs. JDK 9 and later need -Djdk.attach.allowAttachSelf=true for this.
	 */
	public static void initialize() {
		if(instrumentation == null) {
			try {
				String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
				VirtualMachine vm = VirtualMachine.attach(pid);
				try {
					vm.loadAgent(new File(BxmAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
				} finally {
					vm.detach();
				}
			} catch (Exception e) {
				throw new IllegalStateException("the agent could not be attached to this JVM", e);
			}
		}
	}
}
