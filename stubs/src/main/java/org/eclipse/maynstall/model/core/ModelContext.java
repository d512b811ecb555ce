// Stand-in for the Maynstall model library's ModelContext (org.eclipse.maynstall.model.core), which no
// registry serves; written from its callers in this code base.
package org.eclipse.maynstall.model.core;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.common.type.Image;
import org.eclipse.maynstall.common.type.MetaData;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.eclipse.maynstall.model.core.exceptions.PersistException;
import org.w3c.dom.Element;

/**
 * Model objects read from and stored to the server through the "model" action. The request data
 * holds one operation, {@code <get class id/>}, {@code <search class/>},
 * {@code <execute class method><arg value/>...</execute>} or {@code <persist><object/>...</persist>}.
 * A reply names its results ({@code <root class id/>}) and holds them with every object they refer
 * to, each once: {@code <object class="..."><attribute name="Id" value="1"/>...</object>}, one
 * attribute per bean property (dates in milliseconds, byte arrays in Base64); a property holding
 * other model objects has {@code <ref class id/>} elements, a list of text {@code <item value/>}
 * elements, a map {@code <entry key value/>} elements. An object without an id property of its
 * own (a value such as a licence exclusion) is written in place: {@code <value class="...">} with
 * its attributes. Objects that refer to each other are read
 * back as the same instances. A managed context keeps the objects it read or created, and
 * persist() stores them with every object they refer to; a new object's id ("new:N" on the wire)
 * is the one the server gives it. An object a managed context has read is the same instance when
 * read again (changes made to it stay). An unmanaged context keeps nothing.
 */
public class ModelContext {

    private final boolean managed;
    private final List<Object> objects = new ArrayList<Object>();
    /** The objects a managed context has read, by class and id: read again, they stay as they are here. */
    private final Map<String, Object> known = new HashMap<String, Object>();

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

    /** Stores every object this context read or created, with the objects they refer to. */
    public void persist() throws PersistException {
        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction("model");
        Element persist = MaynstallElements.createElement(request.getRequestData(), "persist");
        try {
            Map<Object, String> ids = new IdentityHashMap<Object, String>();
            List<Object> pending = new ArrayList<Object>(objects);
            pending.removeIf(object -> {
                try {
                    return property(object.getClass(), "Id") == null;
                } catch (IntrospectionException e) {
                    throw new IllegalStateException(e);
                }
            });
            for (int i = 0; i < pending.size(); i++) {
                idOf(pending.get(i), ids);
            }
            for (int i = 0; i < pending.size(); i++) {
                Object object = pending.get(i);
                Element element = MaynstallElements.createElement(persist, "object");
                element.setAttribute("class", object.getClass().getName());
                for (PropertyDescriptor property : properties(object.getClass())) {
                    String name = capitalized(property.getName());
                    // the Id as the refs to the object have it: its own, or new:N for the server to assign
                    Object value = name.equals("Id") ? idOf(object, ids) : property.getReadMethod().invoke(object);
                    if (value != null) {
                        write(MaynstallElements.createElement(element, "attribute"), name, value, ids, pending);
                    }
                }
            }
            MaynstallActionResponse response = request.execute();
            Element data = response.getResponseData();
            if (data != null) {
                for (Element assigned : MaynstallElements.findChildren(data, "assigned")) {
                    for (Map.Entry<Object, String> entry : ids.entrySet()) {
                        if (entry.getValue().equals(assigned.getAttribute("id"))) {
                            set(entry.getKey(), "Id", assigned.getAttribute("value"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new PersistException("Could not persist: " + e.getMessage(), e);
        }
    }

    private int newIds;

    /** The wire id of an object: its own, or "new:N" while it has none (null or 0). */
    private String idOf(Object object, Map<Object, String> ids) throws Exception {
        String id = ids.get(object);
        if (id == null) {
            Object own = object.getClass().getMethod("getId").invoke(object);
            id = own == null || "0".equals(own.toString()) ? "new:" + (++newIds) : own.toString();
            ids.put(object, id);
        }
        return id;
    }

    private void write(Element attribute, String name, Object value, Map<Object, String> ids, List<Object> pending) throws Exception {
        attribute.setAttribute("name", name);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Element item = MaynstallElements.createElement(attribute, "entry");
                item.setAttribute("key", String.valueOf(entry.getKey()));
                item.setAttribute("value", String.valueOf(entry.getValue()));
            }
        } else if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                if (isScalar(element.getClass())) {
                    MaynstallElements.createElement(attribute, "item").setAttribute("value", toText(element));
                } else {
                    object(attribute, element, ids, pending);
                }
            }
        } else if (isScalar(value.getClass())) {
            attribute.setAttribute("value", toText(value));
        } else {
            object(attribute, value, ids, pending);
        }
    }

    /** A model object: a ref to an object with an id, else the value in place. */
    private void object(Element attribute, Object target, Map<Object, String> ids, List<Object> pending) throws Exception {
        if (property(target.getClass(), "Id") != null) {
            ref(attribute, target, ids, pending);
            return;
        }
        Element value = MaynstallElements.createElement(attribute, "value");
        value.setAttribute("class", target.getClass().getName());
        for (PropertyDescriptor property : properties(target.getClass())) {
            Object propertyValue = property.getReadMethod().invoke(target);
            if (propertyValue != null) {
                write(MaynstallElements.createElement(value, "attribute"), capitalized(property.getName()), propertyValue, ids, pending);
            }
        }
    }

    private void ref(Element attribute, Object target, Map<Object, String> ids, List<Object> pending) throws Exception {
        boolean written = ids.containsKey(target);
        Element ref = MaynstallElements.createElement(attribute, "ref");
        ref.setAttribute("class", target.getClass().getName());
        ref.setAttribute("id", idOf(target, ids));
        if (!written) {
            pending.add(target);
        }
    }

    private static boolean isScalar(Class<?> type) {
        return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type) || type == Boolean.class
                || type == Date.class || type == MetaData.class || type == Image.class || type.isEnum() || type == URI.class || type == byte[].class;
    }

    private static String toText(Object value) {
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        if (value instanceof byte[]) {
            return Base64.getEncoder().encodeToString((byte[]) value);
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value.toString();
    }

    /** Forgets the objects read or created so far. */
    public void reset() {
        objects.clear();
        known.clear();
    }

    public void dispose() {
        reset();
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
            Map<String, Object> instances = new HashMap<String, Object>();
            List<Element> elements = MaynstallElements.findChildren(data, "object");
            List<Element> fresh = new ArrayList<Element>();
            for (Element element : elements) {
                String key = element.getAttribute("class") + "#" + valueOf(element, "Id");
                Object object = known.get(key);
                if (object == null) {
                    object = Class.forName(element.getAttribute("class")).getDeclaredConstructor().newInstance();
                    fresh.add(element);
                }
                instances.put(key, object);
            }
            for (Element element : fresh) {
                Object object = instances.get(element.getAttribute("class") + "#" + valueOf(element, "Id"));
                for (Element attribute : MaynstallElements.findChildren(element, "attribute")) {
                    fill(object, attribute, instances);
                }
            }
            for (Element root : MaynstallElements.findChildren(data, "root")) {
                Object object = instances.get(root.getAttribute("class") + "#" + root.getAttribute("id"));
                if (object != null) {
                    result.add(object);
                }
            }
            if (managed) {
                for (Map.Entry<String, Object> entry : instances.entrySet()) {
                    if (known.put(entry.getKey(), entry.getValue()) == null) {
                        objects.add(entry.getValue());
                    }
                }
            }
        }
        return result.toArray();
    }

    private static String valueOf(Element object, String name) {
        for (Element attribute : MaynstallElements.findChildren(object, "attribute")) {
            if (attribute.getAttribute("name").equals(name)) {
                return attribute.getAttribute("value");
            }
        }
        return null;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void fill(Object object, Element attribute, Map<String, Object> instances) throws Exception {
        PropertyDescriptor property = property(object.getClass(), attribute.getAttribute("name"));
        if (property == null) {
            return;
        }
        Class<?> type = property.getPropertyType();
        Object value;
        if (Map.class.isAssignableFrom(type)) {
            Map map = new LinkedHashMap();
            for (Element entry : MaynstallElements.findChildren(attribute, "entry")) {
                map.put(entry.getAttribute("key"), entry.getAttribute("value"));
            }
            value = map;
        } else if (Collection.class.isAssignableFrom(type)) {
            Collection collection = List.class.isAssignableFrom(type) ? new ArrayList() : new LinkedHashSet();
            for (Element item : MaynstallElements.findChildren(attribute, "item")) {
                collection.add(item.getAttribute("value"));
            }
            for (Element ref : MaynstallElements.findChildren(attribute, "ref")) {
                Object target = instances.get(ref.getAttribute("class") + "#" + ref.getAttribute("id"));
                if (target != null) {
                    collection.add(target);
                }
            }
            for (Element inline : MaynstallElements.findChildren(attribute, "value")) {
                collection.add(value(inline, instances));
            }
            value = collection;
        } else if (attribute.hasAttribute("value")) {
            value = convert(type, attribute.getAttribute("value"));
        } else if (MaynstallElements.findFirstChild(attribute, "value") != null) {
            value = value(MaynstallElements.findFirstChild(attribute, "value"), instances);
        } else {
            Element ref = MaynstallElements.findFirstChild(attribute, "ref");
            value = ref == null ? null : instances.get(ref.getAttribute("class") + "#" + ref.getAttribute("id"));
        }
        property.getWriteMethod().invoke(object, value);
    }

    private static Object value(Element inline, Map<String, Object> instances) throws Exception {
        Object value = Class.forName(inline.getAttribute("class")).getDeclaredConstructor().newInstance();
        for (Element attribute : MaynstallElements.findChildren(inline, "attribute")) {
            fill(value, attribute, instances);
        }
        return value;
    }

    private static void set(Object object, String name, String value) throws Exception {
        PropertyDescriptor property = property(object.getClass(), name);
        if (property != null) {
            property.getWriteMethod().invoke(object, convert(property.getPropertyType(), value));
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object convert(Class<?> type, String value) throws Exception {
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(value);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value);
        } else if (type == Date.class) {
            return new Date(Long.parseLong(value));
        } else if (type == MetaData.class) {
            return new MetaData(value);
        } else if (type == Image.class) {
            return new Image(Base64.getDecoder().decode(value));
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, value);
        } else if (type == URI.class) {
            return new URI(value);
        } else if (type == byte[].class) {
            return Base64.getDecoder().decode(value);
        }
        return value;
    }

    private static PropertyDescriptor property(Class<?> type, String name) throws IntrospectionException {
        for (PropertyDescriptor property : properties(type)) {
            if (capitalized(property.getName()).equals(capitalized(name))) {
                return property;
            }
        }
        return null;
    }

    /** The bean properties with a getter and a setter. */
    private static List<PropertyDescriptor> properties(Class<?> type) throws IntrospectionException {
        List<PropertyDescriptor> result = new ArrayList<PropertyDescriptor>();
        BeanInfo info = Introspector.getBeanInfo(type, Object.class);
        for (PropertyDescriptor property : info.getPropertyDescriptors()) {
            if (property.getReadMethod() != null && property.getWriteMethod() != null) {
                result.add(property);
            }
        }
        return result;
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
