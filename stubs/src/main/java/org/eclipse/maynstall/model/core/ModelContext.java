// Stand-in for the Maynstall model library's ModelContext (org.eclipse.maynstall.model.core), which no
// registry serves; written from its callers in this code base.
package org.eclipse.maynstall.model.core;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.common.type.MetaData;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.eclipse.maynstall.model.core.exceptions.PersistException;
import org.w3c.dom.Element;

/**
 * Model objects read from and stored to the server through the "model" action. The request data
 * holds one operation, {@code <get class id [depth attributes]/>}, {@code <search class .../>},
 * {@code <execute class method><arg value/>...</execute>} or
 * {@code <persist><object class>...</object></persist>}; objects travel as
 * {@code <object class="..."><attribute name="Id" value="..."/>...</object>}, one attribute per
 * bean property (dates in milliseconds). A managed context keeps the objects it read or created
 * and persist() stores them; an unmanaged one keeps nothing.
 */
public class ModelContext {

    private final boolean managed;
    private final List<Object> objects = new ArrayList<Object>();

    private ModelContext(boolean managed) {
        this.managed = managed;
    }

    public static ModelContext createModelContext() {
        return new ModelContext(true);
    }

    public static ModelContext createUnManagedModelContext() {
        return new ModelContext(false);
    }

    public Object get(Class<?> type, Object id) throws Exception {
        return get(type, id, null);
    }

    /** The object of that class and id, or null when the server has none. */
    public Object get(Class<?> type, Object id, CriteriaDepth depth) throws Exception {
        MaynstallActionRequest request = request("get", type, depth);
        ((Element) request.getRequestData().getFirstChild()).setAttribute("id", String.valueOf(id));
        Object[] found = send(request);
        return found.length == 0 ? null : found[0];
    }

    public SearchCriteria createSearchCriteria(Class<?> type) {
        return new SearchCriteria(type);
    }

    public Object[] search(SearchCriteria criteria) throws Exception {
        return send(request("search", criteria.getType(), criteria.getDepth()));
    }

    /** Runs a named server-side query of the class; args may be null. */
    public Result execute(Class<?> type, String method, String[] args) throws Exception {
        MaynstallActionRequest request = request("execute", type, null);
        Element execute = (Element) request.getRequestData().getFirstChild();
        execute.setAttribute("method", method);
        if (args != null) {
            for (String arg : args) {
                MaynstallElements.createElement(execute, "arg").setAttribute("value", arg);
            }
        }
        return new Result(send(request));
    }

    /** A new object of the class, stored with the next persist(). */
    public Object create(Class<?> type) throws Exception {
        Object object = type.getDeclaredConstructor().newInstance();
        if (managed) {
            objects.add(object);
        }
        return object;
    }

    /** Stores every object this context read or created. */
    public void persist() throws PersistException {
        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction("model");
        Element persist = MaynstallElements.createElement(request.getRequestData(), "persist");
        try {
            for (Object object : objects) {
                Element element = MaynstallElements.createElement(persist, "object");
                element.setAttribute("class", object.getClass().getName());
                for (PropertyDescriptor property : properties(object.getClass())) {
                    Object value = property.getReadMethod() == null ? null : property.getReadMethod().invoke(object);
                    if (value != null) {
                        Element attribute = MaynstallElements.createElement(element, "attribute");
                        attribute.setAttribute("name", capitalized(property.getName()));
                        attribute.setAttribute("value", value instanceof Date ? String.valueOf(((Date) value).getTime()) : value.toString());
                    }
                }
            }
            request.execute();
        } catch (Exception e) {
            throw new PersistException("Could not persist: " + e.getMessage(), e);
        }
    }

    /** Forgets the objects read or created so far. */
    public void reset() {
        objects.clear();
    }

    public void dispose() {
        objects.clear();
    }

    private static MaynstallActionRequest request(String operation, Class<?> type, CriteriaDepth depth) {
        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction("model");
        Element element = MaynstallElements.createElement(request.getRequestData(), operation);
        element.setAttribute("class", type.getName());
        if (depth != null) {
            element.setAttribute("depth", depth.getDepth().name());
            element.setAttribute("attributes", String.join(",", depth.getAttributes()));
        }
        return request;
    }

    private Object[] send(MaynstallActionRequest request) throws Exception {
        MaynstallActionResponse response = request.execute();
        List<Object> result = new ArrayList<Object>();
        Element data = response.getResponseData();
        if (data != null) {
            for (Element element : MaynstallElements.findChildren(data, "object")) {
                Object object = Class.forName(element.getAttribute("class")).getDeclaredConstructor().newInstance();
                for (Element attribute : MaynstallElements.findChildren(element, "attribute")) {
                    set(object, attribute.getAttribute("name"), attribute.getAttribute("value"));
                }
                result.add(object);
            }
        }
        if (managed) {
            objects.addAll(result);
        }
        return result.toArray();
    }

    private static void set(Object object, String name, String value) throws Exception {
        for (PropertyDescriptor property : properties(object.getClass())) {
            if (property.getWriteMethod() != null && capitalized(property.getName()).equals(capitalized(name))) {
                Class<?> type = property.getPropertyType();
                Object converted;
                if (type == int.class || type == Integer.class) {
                    converted = Integer.valueOf(value);
                } else if (type == long.class || type == Long.class) {
                    converted = Long.valueOf(value);
                } else if (type == boolean.class || type == Boolean.class) {
                    converted = Boolean.valueOf(value);
                } else if (type == Date.class) {
                    converted = new Date(Long.parseLong(value));
                } else if (type == MetaData.class) {
                    converted = new MetaData(value);
                } else {
                    converted = value;
                }
                property.getWriteMethod().invoke(object, converted);
                return;
            }
        }
    }

    private static PropertyDescriptor[] properties(Class<?> type) throws IntrospectionException {
        BeanInfo info = Introspector.getBeanInfo(type, Object.class);
        return info.getPropertyDescriptors();
    }

    private static String capitalized(String name) {
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * The objects a server-side query returned.
     */
    public static class Result {

        private final Object[] objects;

        Result(Object[] objects) {
            this.objects = objects;
        }

        public Object[] getAllObjects() {
            return objects;
        }
    }
}
