/*
 * Holds the installer's configuration values (texts, images, image sets, integers, booleans,
 * paths, rectangles) and answers typed key lookups through per-scope views. init reads the
 * installer instance's configurations for the default locale and loads them into maps keyed by key
 * name and scope; the outer object then only stores data, and each of its get methods throws until
 * it is wrapped. wrapWithParentContext creates a view that finds key names, tries the parent's key
 * scopes in order, then falls back to the unscoped value. All views share the value maps and one
 * overrides map, which is kept in the context data under "overrides".
 */
package com.privavik.pulse.installer.context.base.internal;

import com.privavik.pulse.installer.annotation.BooleanKey;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.IParameterizedKey;
import com.privavik.pulse.installer.annotation.IValuedKey;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.ImageSetKey;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.Key;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.PathKey;
import com.privavik.pulse.installer.annotation.RectangleKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.IInstallerContextData;
import com.privavik.pulse.installer.context.IParentAwareTypedContext;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.exception.TypedContextInitException;
import com.privavik.pulse.installer.exception.UndeclaredConfigurationKeyException;
import com.privavik.pulse.installer.model.MBoolean;
import com.privavik.pulse.installer.model.MConfiguration;
import com.privavik.pulse.installer.model.MImage;
import com.privavik.pulse.installer.model.MImages;
import com.privavik.pulse.installer.model.MImagesEntry;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MInteger;
import com.privavik.pulse.installer.model.MKeyedValue;
import com.privavik.pulse.installer.model.MPath;
import com.privavik.pulse.installer.model.MRectangle;
import com.privavik.pulse.installer.model.MText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * Needs the installer instance context during init and the data source context during image
 * lookups.
 */
@ContextConsumer({IInstallerInstanceContext.class, IInstallerDataSourceContext.class})
public class ConfigurationContextImpl extends TypedContext implements
		IConfigurationContext, IParentAwareTypedContext {

	// One map per value kind, each keyed by key name plus scope; a null scope holds the unscoped
	// value used as the last fallback.
	private Map<KeyID, MRectangle> rectangles = new HashMap<KeyID, MRectangle>();
	private Map<KeyID, MText> texts = new HashMap<KeyID, MText>();
	private Map<KeyID, MBoolean> booleans = new HashMap<KeyID, MBoolean>();
	private Map<KeyID, MInteger> integers = new HashMap<KeyID, MInteger>();
	private Map<KeyID, MImage> images = new HashMap<KeyID, MImage>();
	private Map<KeyID, MImages> imageSets = new HashMap<KeyID, MImages>();
	private Map<KeyID, MPath> paths = new HashMap<KeyID, MPath>();
	
	// Text overrides by key name; they win over all configured texts and are shared through the
	// context data.
	private Map<String,String> overrides;

	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}

	@Override
	public void init(IScopedContextProvider provider, IInstallerContextData data)
			throws TypedContextInitException {
		super.init(provider, data);
		// The instance context is fetched through the provider, so it must be available when init
		// runs.
		MInstallerInstance instance = provider.getContext(IInstallerInstanceContext.class).getInstallerInstance();
		MConfiguration global = null, language = null, country = null;
		// The JVM default locale picks the language and country configurations, e.g. language "de"
		// and combined form "de_AT".
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		String country_lc = lang + "_" + locale.getCountry();
		if (instance.getConfiguration() != null)
			for (MConfiguration configuration : instance.getConfiguration()) {
				// find our three possible configurations
				if (configuration.getApplicability().isGlobal())
					global = configuration;
				else {
					// A configuration counts as the language match when its locale's language
					// equals the JVM language; if several match, the last one in iteration wins.
					if (lang
							.equals(configuration.getApplicability()
									.getLocale().getLanguage()))
						language = configuration;
					// The combined form, such as "de_AT", is compared with the configuration
					// locale's country value, not with its language.
					if (country_lc.equals(configuration.getApplicability()
							.getLocale().getCountry()))
						country = configuration;
				}
			}
		// populate
		populateConfiguration(global);
		// Order matters: later puts replace earlier ones under the same KeyID, so a country value
		// beats a language value, which beats a global one, e.g. a global and a country text for
		// "title" leave only the country text.
		populateConfiguration(language);
		populateConfiguration(country);
		// Reusing a map already in the context data keeps overrides set by earlier contexts;
		// otherwise a new map is stored so later readers of the data share it.
		overrides = (Map<String,String>) data.getData("overrides");
		if (overrides == null) {
			overrides = new HashMap<String,String>();
			data.setData("overrides", overrides);
		}
	}

	// A null configuration, meaning no match for that level, adds nothing.
	private void populateConfiguration(MConfiguration global) {
		if (global == null)
			return;
		populateInto(booleans, global.getBooleans());
		populateInto(images, global.getImages());
		populateInto(imageSets, global.getImageSets());
		populateInto(integers, global.getIntegers());
		populateInto(paths, global.getPaths());
		populateInto(rectangles, global.getRectangles());
		populateInto(texts, global.getTexts());
	}

	// Each value is stored once per scope it names, or once under the null scope if it has none; a
	// repeated key and scope keeps the last value met in the set's sorted order.
	private <E extends MKeyedValue> void populateInto(Map<KeyID, E> map,
			SortedSet<E> values) {
		if (values == null)
			return;
		for (MKeyedValue value : values) {
			if (value.hasScope())
				for (String scope : value.getScopesArray()) {
					map.put(new KeyID(value.getKey(), scope), (E) value);
				}
			else
				map.put(new KeyID(value.getKey(), null), (E) value);
		}
	}

	// The unwrapped context has no key scopes or declared key names, so every lookup here and
	// below refuses to answer.
	@Override
	public String get(TextKey key) {
		throw new IllegalAccessError("Context must be wrapped");
	}

	@Override
	public NamedInputStream get(ImageKey key) {
		throw new IllegalAccessError("Context must be wrapped");
	}

	@Override
	public List<InputStream> get(ImageSetKey key) {
		throw new IllegalAccessError("Context must be wrapped");
	}

	@Override
	public Integer get(IntegerKey key) {
		throw new IllegalAccessError("Context must be wrapped");
	}

	@Override
	public Boolean get(BooleanKey key) {
		throw new IllegalAccessError("Context must be wrapped");
	}

	@Override
	public IPath get(PathKey key) {
		throw new IllegalAccessError("Context must be wrapped");
	}

	@Override
	public int[] get(RectangleKey key) {
		throw new IllegalAccessError("Context must be wrapped");
	}

	// Map key combining a configuration key name with an optional scope.
	static protected class KeyID {
		private String key;
		private String scope;

		public KeyID(String key, String scope) {
			this.key = key;
			this.scope = scope;
		}

		/**
		 * A null scope equals only another null scope, so scoped and unscoped entries for the same
		 * name never collide.
		 */
		@Override
		public boolean equals(Object obj) {
			KeyID that = (KeyID) obj;
			if (!this.key.equals(that.key))
				return false;
			if (this.scope == null) {
				if (that.scope == null) {
					return true;
				} else
					return false;
			}
			return this.scope.equals(that.scope);
		}

		/**
		 * The key's hash plus 13 times the scope's hash; with no scope only the key's hash is
		 * used.
		 */
		@Override
		public int hashCode() {
			int result = key.hashCode();
			if (scope != null)
				result += scope.hashCode() * 13;
			return result;
		}

	}

	@Override
	public void setOverrideValue(String key, String string) {
		throw new IllegalAccessError("Context must be wrapped");
	}

	@Override
	public MImage getImageDefinition(ImageKey key) {
		throw new IllegalAccessError("Context must be wrapped");
	}
	// A field counts as a constant only when all three modifier bits are set.
	private static final int CONSTANT_FIELD = Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL;
	
	// Per-parent view that answers lookups from the outer object's maps and overrides, using the
	// parent's scopes and declared keys.
	private class ParentedConfigurationContext implements IConfigurationContext {

		private final IScopedContextProvider parentContext;
		private final Map<Key,String> declaredKeys;

		/**
		 * Collects key names once at construction, so keys declared later by the scope are not
		 * seen by this view.
		 */
		protected ParentedConfigurationContext(
				IScopedContextProvider parentContext) {
			this.parentContext = parentContext;
			// collect the public static final keys annotated with @KeyMeta on the
			// classes named by the @ConfigurationConsumer annotations of the scope
			declaredKeys = new HashMap<Key,String>();
			// Scans every class listed by the scope's @ConfigurationConsumer annotations for
			// public static final fields that carry @KeyMeta.
			for (ConfigurationConsumer consumer : parentContext.getAnnotationsOnScope(ConfigurationConsumer.class))
				if (consumer != null&&consumer.value()!=null)
					for (Class<?> spec : consumer.value())
						for (Field field : spec.getFields())
							if ((field.getModifiers()&CONSTANT_FIELD)==CONSTANT_FIELD) {
								KeyMeta meta = field.getAnnotation(KeyMeta.class);
								if (meta != null) {
									try {
										// Reads the static field's value as the map key and the
										// annotation name as the configuration name; a field that
										// cannot be read or cast is skipped silently.
										declaredKeys.put((Key)field.get(null), meta.name());
									} catch (Exception e) {
									}
								}
							}
		}
		
		/**
		 * Maps a key to its configuration name; parameterized keys carry their own name and skip
		 * the declaration check, while any other key must have been declared or an
		 * UndeclaredConfigurationKeyException is thrown.
		 */
		private String lookup(Key key) {
			if (key instanceof IParameterizedKey) {
				return ((IParameterizedKey)key).getKey();
			}
			String result = declaredKeys.get(key);
			if (result != null)
				return result;
			throw new UndeclaredConfigurationKeyException(key.declaredBy()+" not defined by a @ConfigurationConsumer");
		}
		
		/**
		 * A key that carries its own value returns it directly, unresolved; otherwise the order is
		 * override, each parent scope in order, then the unscoped text, with ${...} references
		 * expanded in whatever value is found.
		 */
		@Override
		public String get(TextKey key) {
			if (key instanceof IValuedKey)
				return ((IValuedKey)key).getValue();
			String name = lookup(key);
			// check the overrides map for this key
			if (overrides.containsKey(name))
				return resolve(overrides.get(name));
			// try the context scopes defined by the parent
			for (String scope : parentContext.getKeyScopes()) {
				// The first scope with a text wins, so the scope order from the parent sets
				// priority.
				MText text = texts.get(new KeyID(name, scope));
				if (text != null)
					return resolve(text.getValue());
			}
			// default to the global text only if that failed
			MText text = texts.get(new KeyID(name, null));
			if (text != null)
				return resolve(text.getValue());
			return null;
		}

		/**
		 * Replaces each ${name} with the text found for TextKey.resolve("%" + name), scanning
		 * again from the start so references inside inserted text are expanded too; e.g. "Install
		 * ${app}" with app = "Pulse" gives "Install Pulse". An opening ${ without a closing brace
		 * ends the loop and is left as it is.
		 */
		private String resolve(String value) {
			while (true) {
				int start = value.indexOf("${");
				if (-1!=start) {
					int end = value.indexOf("}",start);
					if (-1!=end) {
						String subname = value.substring(start+2,end);
						String resolution = get(TextKey.resolve("%"+subname));
						value = value.substring(0,start)+resolution+value.substring(end+1);
					} else break;
				} else break;
			}
			return value;
		}

		/**
		 * Finds the image definition, then loads its src from the installer data; if the data has
		 * no such entry and the image has a provider, reads it from the provider instead.
		 */
		@Override
		public NamedInputStream get(ImageKey key) {
			MImage image = getImageDefinition(key);
			if (image==null)
				return null;
			IInstallerDataSourceContext dataContext = contextProvider.getContext(IInstallerDataSourceContext.class);
			// contextProvider is inherited, not declared in this file.
			NamedInputStream result = dataContext.getData(image.getSrc());
			if (result == null&&image.getProvider()!=null) {
				try {
					InputStream is = image.getProvider().getResourceInputStream(image.getSrc());
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Reads the provider stream completely into memory in 16 KB chunks so the
					// length is known for the NamedInputStream.
					byte[] bytes = new byte[1024*16];
					try {
						for (int read=0;(read = is.read(bytes)) >= 0;) {
							bos.write(bytes, 0, read);
						}
					} finally {
						is.close();
					}
					bytes = bos.toByteArray();
					return new NamedInputStream(new ByteArrayInputStream(bytes), image.getSrc(), bytes.length, 0);
				} catch (IOException e) {
					// A read failure is logged and the method falls through to return the
					// data-source result, which is null on this path.
					Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Could not load image "+image.getSrc(),e);
				}
				
			}
			return result;
		}

		/**
		 * Picks the first image found over the parent's scopes in order, else the unscoped one;
		 * lookup runs for each attempt, so an undeclared key throws.
		 */
		@Override
		public MImage getImageDefinition(ImageKey key) {
			MImage result = null;
			// try the context scopes defined by the parent
			for (String scope : parentContext.getKeyScopes()) {
				result = images.get(new KeyID(lookup(key), scope));
				if (result != null)
					break;
			}
			// default to the global value only if that failed
			if (result == null)
				result = images.get(new KeyID(lookup(key), null));
			return result;
		}

		/**
		 * Resolves the image set like the other kinds, then opens each entry's src from the
		 * installer data, keeping the list the same length and order as the entries.
		 */
		@Override
		public List<InputStream> get(ImageSetKey key) {
			MImages result = null;
			// try the context scopes defined by the parent
			for (String scope : parentContext.getKeyScopes()) {
				result = imageSets.get(new KeyID(lookup(key), scope));
				if (result != null) {
					List<InputStream> resultNative = new ArrayList<InputStream>(
							result.getImages().size());
					for (MImagesEntry entry : result.getImages()) {
						InputStream successor = contextProvider.getContext(
								IInstallerDataSourceContext.class).getData(
								entry.getSrc());
						resultNative.add(successor);
					}
					// entries are null where the data could not be found
					return resultNative;
				}
			}
			// default to the global value only if that failed
			if (result == null)
				result = imageSets.get(new KeyID(lookup(key), null));
			if (result != null) {
				List<InputStream> resultNative = new ArrayList<InputStream>(
						result.getImages().size());
				for (MImagesEntry entry : result.getImages()) {
					InputStream successor = contextProvider.getContext(
							IInstallerDataSourceContext.class).getData(
							entry.getSrc());
					resultNative.add(successor);
				}
				// entries are null where the data could not be found
				return resultNative;
			}
			return null;
		}

		/**
		 * A key carrying its own value is parsed with Integer.parseInt, which throws
		 * NumberFormatException for non-numeric text; otherwise the scoped-then-unscoped search is
		 * used and null means not configured.
		 */
		@Override
		public Integer get(IntegerKey key) {
			if (key instanceof IValuedKey)
				return Integer.parseInt(((IValuedKey)key).getValue());
			MInteger result = null;
			// try the context scopes defined by the parent
			for (String scope : parentContext.getKeyScopes()) {
				result = integers.get(new KeyID(lookup(key), scope));
				if (result != null)
					break;
			}
			// default to the global value only if that failed
			if (result == null)
				result = integers.get(new KeyID(lookup(key), null));
			if (result != null)
				return result.getValue();
			return null;
		}

		/**
		 * Carried values go through Boolean.parseBoolean, so any text other than "true" in any
		 * letter case gives false.
		 */
		@Override
		public Boolean get(BooleanKey key) {
			if (key instanceof IValuedKey)
				return Boolean.parseBoolean(((IValuedKey)key).getValue());
			MBoolean result = null;
			// try the context scopes defined by the parent
			for (String scope : parentContext.getKeyScopes()) {
				result = booleans.get(new KeyID(lookup(key), scope));
				if (result != null)
					break;
			}
			// default to the global value only if that failed
			if (result == null)
				result = booleans.get(new KeyID(lookup(key), null));
			if (result != null)
				return result.getValue();
			return null;
		}

		/**
		 * The stored path string is wrapped in a new Path on each call.
		 */
		@Override
		public IPath get(PathKey key) {
			if (key instanceof IValuedKey)
				return new Path(((IValuedKey)key).getValue());
			MPath result = null;
			// try the context scopes defined by the parent
			for (String scope : parentContext.getKeyScopes()) {
				result = paths.get(new KeyID(lookup(key), scope));
				if (result != null)
					break;
			}
			// default to the global value only if that failed
			if (result == null)
				result = paths.get(new KeyID(lookup(key), null));
			if (result != null)
				return new Path(result.getPath());
			return null;
		}

		/**
		 * Both carried values and configured points are comma-separated strings turned into four
		 * ints.
		 */
		@Override
		public int[] get(RectangleKey key) {
			if (key instanceof IValuedKey)
				return parseRectangle(((IValuedKey)key).getValue());
			MRectangle result = null;
			// try the context scopes defined by the parent
			for (String scope : parentContext.getKeyScopes()) {
				result = rectangles.get(new KeyID(lookup(key), scope));
				if (result != null)
					break;
			}
			// default to the global value only if that failed
			if (result == null)
				result = rectangles.get(new KeyID(lookup(key), null));
			if (result != null)
				return parseRectangle(result.getPoints());
			return null;
		}
		
		/**
		 * Takes the first four comma-separated tokens, e.g. "10,20,300,200" gives {10, 20, 300,
		 * 200}; extra tokens are ignored, fewer than four throw ArrayIndexOutOfBoundsException,
		 * and spaces around numbers make parseInt fail.
		 */
		private int[] parseRectangle(String string) {
			String tokens[] = string.split(",");
			return new int[] { Integer.parseInt(tokens[0]),
					Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]),
					Integer.parseInt(tokens[3]) };
		}

		/**
		 * The view needs no setup, since the outer init has already filled the shared maps.
		 */
		@Override
		public void init(IScopedContextProvider scopedContextProvider,
				IInstallerContextData contextData)
				throws TypedContextInitException {
			// no-op
		}

		@Override
		public IStatus validate() {
			return Status.OK_STATUS;
		}

		/**
		 * A null or empty value removes the override so lookups fall back to configured texts; any
		 * other value is stored in the map shared by all views and the context data.
		 */
		@Override
		public void setOverrideValue(String key, String string) {
			if (string==null||string.length()==0)
				overrides.remove(key);
			else overrides.put(key, string);
		}

	}

	// Each call returns a new view sharing this object's maps and overrides map.
	@Override
	public <E extends ITypedContext> E wrapWithParentContext(
			IScopedContextProvider parentContext) {
		return (E) new ParentedConfigurationContext(parentContext);
	}

}
