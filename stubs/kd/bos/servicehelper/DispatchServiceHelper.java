// Stand-in for the host platform (not the real platform): plain, records and prints what is asked.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {
    /**
     * a biz service of an app: the app's own kd.{cloud}.{app}.servicehelper.ServiceFactory gives the service by name,
     * its public method of that name taking as many arguments is called; an unknown service or method fails. A service of
     * an app outside this project is the platform's business: the call is printed and answers null
     */
    public static Object invokeBizService(String a0, String a1, String a2, String a3, Object[] a4) {
        kd.host.Host.print("[service] invokeBizService " + a0 + "." + a1 + "." + a2 + "." + a3 + "(" + kd.host.Host.text(a4) + ")");
        int count = a4 == null ? 0 : a4.length;
        try {
            Class<?> factory = Class.forName("kd." + a0 + "." + a1 + ".servicehelper.ServiceFactory");
            Object service = factory.getMethod("getService", String.class).invoke(null, a2);
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(a3) && m.getParameterCount() == count) {
                    return m.invoke(service, a4 == null ? new Object[0] : a4);
                }
            }
            throw new IllegalStateException("no service method " + a2 + "." + a3 + " with " + count + " argument(s)");
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service " + a0 + "." + a1 + "." + a2, e);
        }
    }
}
