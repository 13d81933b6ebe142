/*
 * Stand-in for the maker's FAST library (se.fennevik.fast), which no registry serves: a FAST codec
 * that encodes application objects by their templates and decodes them back. Each message is a
 * presence map (bit 0 the template id, which is always written), the template id, and the fields
 * in template order. Fields have no operator, except increment (MsgSeqNum), which takes the next
 * presence map bit and keeps its value in the codec's dictionary. Integers are stop-bit encoded
 * (optional ones nullable), strings ASCII, decimals exponent and mantissa, sequences a length and
 * their elements. Enums travel as their ordinal, enum sets as a bit set of ordinals.
 */
package se.fennevik.fast.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.fennevik.fast.application.AppType;
import se.fennevik.fast.template.Template;
import se.fennevik.fast.template.Templates;

public class FastCodec {

	private final Catalog catalog;
	private final Map<String, Long> dictionary = new HashMap<String, Long>();
	private final ByteArrayOutputStream body = new ByteArrayOutputStream(256);
	private final FastOutputStream bodyOut = new FastOutputStream(body);
	private final BitSet pmap = new BitSet();
	private Long tid;

	FastCodec(Catalog catalog) {
		this.catalog = catalog;
	}

	public void setDictionaryValue(String dictionary, String key, long value) {
		this.dictionary.put(dictionary + ":" + key, value);
	}

	public void resetDictionaryValue(String dictionary, String key) {
		this.dictionary.remove(dictionary + ":" + key);
	}

	/** Makes every dictionary value undefined. */
	public void reset() {
		dictionary.clear();
		tid = null;
	}

	/** Kept for the caller; the template id is written in every message whatever this says. */
	public void setAutoResetTID(boolean autoResetTID) {
	}

	/** The template id of the last message decoded, or null. */
	public Long getTidDictionaryValue() {
		return tid;
	}

	public void encodeMessage(Object msg, FastOutputStream out) throws IOException {
		Tmpl t = catalog.byClass.get(msg.getClass());
		if (t == null)
			throw new FastCodecException("No template for " + msg.getClass().getName(), msg);
		body.reset();
		pmap.clear();
		pmap.set(0);
		encodeFields(t.fields, msg);
		out.writePresenceMap(pmap);
		out.writeUInt64(t.tid);
		body.writeTo(out);
	}

	private void encodeFields(Fld[] fields, Object obj) throws IOException {
		for (Fld f : fields) {
			try {
				encodeField(f, f.getter.invoke(obj));
			} catch (FastCodecException e) {
				throw e;
			} catch (ReflectiveOperationException | RuntimeException e) {
				throw new FastCodecException("Could not encode: " + e, null, f.name);
			}
		}
	}

	private void encodeField(Fld f, Object value) throws IOException, ReflectiveOperationException {
		if (value == null) {
			if (!f.optional)
				throw new FastCodecException("Mandatory field is null", null, f.name);
			if (f.kind == STRING)
				bodyOut.writeAscii("");
			else
				bodyOut.writeUInt64(0);
			return;
		}
		switch (f.kind) {
		case UINT:
		case INT:
			long v = toLong(value);
			if (f.key != null) {
				Long prev = dictionary.put(f.key, v);
				if (prev != null && v == prev + 1)
					return;
				pmap.set(f.pmapBit);
			}
			if (f.kind == UINT) {
				if (v < 0)
					throw new FastCodecException("Negative value for unsigned field: " + v, null, f.name);
				bodyOut.writeUInt64(f.optional ? v + 1 : v);
			} else {
				bodyOut.writeInt64(f.optional && v >= 0 ? v + 1 : v);
			}
			break;
		case STRING:
			String s = (String) value;
			bodyOut.writeAscii(f.optional && s.isEmpty() ? "\0\0" : s);
			break;
		case DECIMAL:
			BigDecimal d = (BigDecimal) value;
			long exponent = -d.scale();
			bodyOut.writeInt64(f.optional && exponent >= 0 ? exponent + 1 : exponent);
			bodyOut.writeInt64(d.unscaledValue().longValueExact());
			break;
		default:
			List<?> list = (List<?>) value;
			bodyOut.writeUInt64(f.optional ? list.size() + 1 : list.size());
			for (Object element : list)
				encodeFields(f.group, element);
		}
	}

	private static long toLong(Object value) {
		if (value instanceof Enum)
			return ((Enum<?>) value).ordinal();
		if (value instanceof EnumSet) {
			long mask = 0;
			for (Object e : (EnumSet<?>) value)
				mask |= 1L << ((Enum<?>) e).ordinal();
			return mask;
		}
		return ((Number) value).longValue();
	}

	public Object decodeMessage(FastInputStream in) throws IOException {
		BitSet pmap = in.readPresenceMap();
		if (!pmap.get(0))
			throw new FastCodecException("Template id missing from the presence map");
		tid = in.readUInt64();
		Tmpl t = catalog.byTid.get(tid);
		if (t == null)
			throw new FastCodecException("Unknown template id " + tid);
		try {
			Object msg = t.type.newInstance();
			decodeFields(t.fields, msg, pmap, in);
			return msg;
		} catch (ReflectiveOperationException e) {
			throw new FastCodecException("Could not create " + t.type + ": " + e);
		}
	}

	private void decodeFields(Fld[] fields, Object obj, BitSet pmap, FastInputStream in) throws IOException {
		for (Fld f : fields) {
			try {
				Object value = decodeField(f, pmap, in);
				if (value != null || !f.setter.getParameterTypes()[0].isPrimitive())
					f.setter.invoke(obj, value);
			} catch (FastCodecException e) {
				throw e;
			} catch (IOException | ReflectiveOperationException | RuntimeException e) {
				throw new FastCodecException("Could not decode: " + e, null, f.name);
			}
		}
	}

	private Object decodeField(Fld f, BitSet pmap, FastInputStream in) throws IOException, ReflectiveOperationException {
		switch (f.kind) {
		case UINT:
		case INT:
			long v;
			if (f.key != null && !pmap.get(f.pmapBit)) {
				Long prev = dictionary.get(f.key);
				if (prev == null)
					throw new FastCodecException("Field left out with no previous value to increment", null, f.name);
				v = prev + 1;
			} else {
				v = f.kind == UINT ? in.readUInt64() : in.readInt64();
				if (f.optional) {
					if (v == 0)
						return null;
					if (f.kind == UINT || v > 0)
						v--;
				}
			}
			if (f.key != null)
				dictionary.put(f.key, v);
			return fromLong(f, v);
		case STRING:
			String s = in.readAscii();
			if (s.equals("\0"))
				return f.optional ? null : "";
			return f.optional && s.equals("\0\0") ? "" : s;
		case DECIMAL:
			long exponent = in.readInt64();
			if (f.optional) {
				if (exponent == 0)
					return null;
				if (exponent > 0)
					exponent--;
			}
			return BigDecimal.valueOf(in.readInt64(), Math.toIntExact(-exponent));
		default:
			long length = in.readUInt64();
			if (f.optional) {
				if (length == 0)
					return null;
				length--;
			}
			List<Object> list = new ArrayList<Object>();
			for (long i = 0; i < length; i++) {
				Object element = f.groupType.newInstance();
				decodeFields(f.group, element, null, in);
				list.add(element);
			}
			return list;
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object fromLong(Fld f, long v) {
		if (f.enumValues == null) {
			Class<?> type = f.setter.getParameterTypes()[0];
			if (type == int.class || type == Integer.class)
				return Math.toIntExact(v);
			return v;
		}
		if (f.enumSet == null)
			return f.enumValues[Math.toIntExact(v)];
		EnumSet set = f.enumSet.clone();
		for (int i = 0; i < 64; i++) {
			if ((v & (1L << i)) != 0)
				set.add(f.enumValues[i]);
		}
		return set;
	}

	private static final int UINT = 0, INT = 1, STRING = 2, DECIMAL = 3, SEQUENCE = 4;

	/** A field bound to the getter and setter of its Java property. */
	private static final class Fld {
		String name;
		int kind;
		boolean optional;
		String key;
		int pmapBit;
		Method getter;
		Method setter;
		Object[] enumValues;
		EnumSet<?> enumSet;
		Constructor<?> groupType;
		Fld[] group;
	}

	private static final class Tmpl {
		long tid;
		Constructor<?> type;
		Fld[] fields;
	}

	/** The templates bound to their classes; built once by the factory and shared by its codecs. */
	static final class Catalog {
		private final Map<Long, Tmpl> byTid = new HashMap<Long, Tmpl>();
		private final Map<Class<?>, Tmpl> byClass = new HashMap<Class<?>, Tmpl>();
		private final Map<String, Class<?>> types = new HashMap<String, Class<?>>();

		Catalog(Templates templates, Collection<AppType> appTypes, Map<String, Long> tidMapping) {
			for (AppType a : appTypes)
				types.put(a.getName(), a.getType());
			for (Template t : templates.getTemplates()) {
				Class<?> type = types.get(t.getTypeRef());
				Long id = tidMapping.containsKey(t.getName()) ? tidMapping.get(t.getName()) : t.getId();
				// A template with no id or no application type only serves as a templateRef.
				if (type == null || id == null)
					continue;
				Tmpl tmpl = new Tmpl();
				tmpl.tid = id;
				try {
					tmpl.type = type.getConstructor();
					tmpl.fields = compile(t.getFields(), type, new int[] { 1 });
				} catch (ReflectiveOperationException e) {
					throw new IllegalArgumentException("Template " + t.getName() + " does not fit " + type, e);
				}
				byTid.put(id, tmpl);
				byClass.putIfAbsent(type, tmpl);
			}
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private Fld[] compile(List<Template.Field> fields, Class<?> type, int[] nextPmapBit) throws ReflectiveOperationException {
			List<Fld> compiled = new ArrayList<Fld>();
			for (Template.Field tf : fields) {
				Fld f = new Fld();
				f.name = tf.name;
				f.optional = tf.optional;
				f.getter = type.getMethod("get" + tf.name);
				Class<?> javaType = f.getter.getReturnType();
				f.setter = type.getMethod("set" + tf.name, javaType);
				f.kind = kindOf(tf.kind);
				if (f.kind == SEQUENCE) {
					Class<?> elementType = types.get(tf.typeRef);
					if (elementType == null)
						throw new NoSuchMethodException("No application type for sequence " + tf.name);
					f.groupType = elementType.getConstructor();
					f.group = compile(tf.fields, elementType, null);
				}
				if (javaType.isEnum()) {
					f.enumValues = javaType.getEnumConstants();
				} else if (javaType == EnumSet.class) {
					Class elementType = (Class<?>) ((ParameterizedType) f.getter.getGenericReturnType()).getActualTypeArguments()[0];
					f.enumValues = elementType.getEnumConstants();
					f.enumSet = EnumSet.noneOf(elementType);
				}
				if (tf.incrementKey != null) {
					if (nextPmapBit == null || tf.optional || f.kind > INT)
						throw new NoSuchMethodException("Increment only on a mandatory integer of a template: " + tf.name);
					f.key = tf.incrementKey;
					f.pmapBit = nextPmapBit[0]++;
				}
				compiled.add(f);
			}
			return compiled.toArray(new Fld[compiled.size()]);
		}

		private static int kindOf(String kind) {
			switch (kind) {
			case "uInt32":
			case "uInt64":
				return UINT;
			case "int32":
			case "int64":
				return INT;
			case "string":
				return STRING;
			case "decimal":
				return DECIMAL;
			case "sequence":
				return SEQUENCE;
			default:
				throw new IllegalArgumentException("Unsupported field type " + kind);
			}
		}
	}
}
