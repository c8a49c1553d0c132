package com.telsavex.transformer.instrumentation.injectors;

import com.telsavex.transformer.instrumentation.filters.MethodFilter;
import java.util.List;
import org.objectweb.asm.ClassVisitor;

/**
 * One step of InjectorChain: it accepts a class and wraps the chain's writer in its own visitor.
 */
public interface ClassInjector {
    ClassVisitor createClassVisitor(ClassVisitor cv, MethodFilter methodFilter);

    boolean accept(String className, String superName, List<String> interfaces, byte[] bytecode);
}
