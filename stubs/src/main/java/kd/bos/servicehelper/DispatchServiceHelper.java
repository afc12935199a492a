// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.servicehelper;

import java.lang.reflect.Method;
import java.util.Properties;
import kd.bos.stub.Meta;

public class DispatchServiceHelper {
    /**
     * Calls a service of an app by name. The app registers its services in the resource
     * dispatch/&lt;cloud&gt;.&lt;app&gt;.properties (service name = class); the method is found by name
     * and number of parameters.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        try {
            Properties services = new Properties();
            services.load(new java.io.StringReader(Meta.resource("dispatch/" + cloudId + "." + appId + ".properties")));
            String className = services.getProperty(serviceName);
            if (className == null) {
                throw new IllegalArgumentException("no service " + serviceName + " in " + cloudId + "." + appId);
            }
            Object service = Class.forName(className).getDeclaredConstructor().newInstance();
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service, params);
                }
            }
            throw new IllegalArgumentException("no method " + methodName + " in " + className);
        } catch (java.io.IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
