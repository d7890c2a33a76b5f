/*
 * Builds dynamic interface proxies from name/value pairs. The first pair whose name equals the
 * method name wins, whatever the arguments, so overloads share one value. A Function value is
 * applied to the argument array, which is null for methods without parameters.
 */
package com.bea.wsrp.producer.container;

import java.lang.reflect.Proxy;
import java.util.function.Function;

/** Interface stand-ins for tests: a method returns the value given after its name (a Function gets the arguments), else false, 0 or null. */
final class Mocks
{
    @SuppressWarnings("unchecked")
    static <T> T mock(Class<T> type, Object... nameValues)
    {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            for (int i = 0; i < nameValues.length; i += 2)
                if (nameValues[i].equals(m.getName()))
                    return nameValues[i + 1] instanceof Function ? ((Function<Object[], Object>) nameValues[i + 1]).apply(a) : nameValues[i + 1];
            Class<?> r = m.getReturnType();
            return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : null;
        });
    }

    /**
     * Returns its argument unchanged. Wrapping a lambda gives it the Function target type that an
     * Object varargs slot cannot supply.
     */
    static Function<Object[], Object> fn(Function<Object[], Object> f)
    {
        return f;
    }
}
