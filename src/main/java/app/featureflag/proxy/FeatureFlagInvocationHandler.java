/*
 * Forwards every call made on a dynamic proxy to a FeatureFlagHolderBoundaryInterface object that
 * may belong to a different class loader. invoke looks up the same interface by name through the
 * delegate's loader, finds the declared method with the same name and parameter types, and calls
 * it on the delegate. Equality and hashing follow the delegate.
 */
package app.featureflag.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.chromium.support_lib_boundary.FeatureFlagHolderBoundaryInterface;

public final class FeatureFlagInvocationHandler
        implements
        InvocationHandler {
    public final FeatureFlagHolderBoundaryInterface mDelegate;

    public FeatureFlagInvocationHandler(FeatureFlagHolderBoundaryInterface feature_flag_holder) {
        this.mDelegate = feature_flag_holder;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if ((other instanceof FeatureFlagInvocationHandler)) {
            return this.mDelegate.equals(((FeatureFlagInvocationHandler) other).mDelegate);
        }

        // An argument that is not a handler is compared with the delegate directly, so a handler
        // equals its own bare delegate as well as any handler that wraps an equal delegate.
        return this.mDelegate.equals(other);
    }

    @Override
    public final int hashCode() {
        return this.mDelegate.hashCode();
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        FeatureFlagHolderBoundaryInterface delegate = this.mDelegate;
        ClassLoader classLoader = delegate.getClass().getClassLoader();

        try {
            // Resolve the same interface through the delegate's class loader and call it there
            Class delegateInterface = Class.forName(method.getDeclaringClass().getName(), true, classLoader);
            Class[] parameterTypes = method.getParameterTypes();
            return delegateInterface.getDeclaredMethod(method.getName(), parameterTypes).invoke(delegate, args);
        } catch (InvocationTargetException invocationException) {
            // Rethrowing the target exception hands callers the exception the delegate actually
            // threw, rather than the reflection wrapper.
            throw invocationException.getTargetException();
        } catch (ReflectiveOperationException reflectionException) {
            // A missing class or method, or an access failure, surfaces as an unchecked
            // RuntimeException that names the method.
            throw new RuntimeException("Reflection failed for method " + method, reflectionException);
        }
    }
}
