/*
 * Resolves, writes and watches values named by "@"-prefixed keys such as @cookie, @property,
 * @element, @app, @file, @assets, @clipboard, @firebase and @database, through one instance
 * created by init(). Cookies are kept in a JSONObject that is loaded from and rewritten to
 * cache/cookies.json, while properties live only in memory. Reads go through replace(), which
 * first expands nested "(@...)" sub-expressions, then resolves the whole text and finally applies
 * dot-separated modifiers in processModifiers(). Writers call notify on the ListenerRegistration
 * stored for the key, and checkCondition evaluates JSON conditions by resolving both operands
 * through the same asynchronous path.
 */
package com.ralrorio.baseproject.app.data;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.app.firebase.FirebaseManager;
import com.ralrorio.baseproject.app.firebase.FirestoreManager;
import com.ralrorio.baseproject.util.ObjectUtil;
import com.ralrorio.baseproject.util.Util;
import com.dradafen.abundancia.CustomApplication;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PropertyManager {
	/**
	 * Callback for asynchronous resolution; key is the tag the caller passed in, or the listener
	 * tag when fired from a ListenerRegistration, not necessarily the property key.
	 */
	public interface PropertyListener {
		void onPropertyReady(String key, Object value);
	}

	public interface ConditionListener {
		void onConditionResult(boolean result);
	}

	/**
	 * Groups every listener watching one normalized key, each stored under its own tag; a tag may
	 * carry a modifier chain that is applied to the value before it is delivered to that tag.
	 */
	public class ListenerRegistration {
		String key;
		HashMap<String, PropertyListener> list = new HashMap<>();
		HashMap<String, String[]> modifiers = new HashMap<>();

		public void add(String listenerKey, PropertyListener l, String modifiers2) {
			list.put(listenerKey, l);
			if (modifiers2 != null) {
				// The regex splits on dots that are not inside parentheses, so
				// "0-3.distanceTo(1.5,2.5)" gives ["0-3", "distanceTo(1.5,2.5)"]. Adding an
				// existing tag replaces its listener.
				modifiers.put(listenerKey, modifiers2.split("\\.(?![^()]*+\\))"));
			}
		}

		/**
		 * Loops over a snapshot array of the tags rather than the live key set, so callbacks that
		 * add or remove tags do not break the iteration.
		 */
		public void notify(Object value) {
			Set<String> keys = list.keySet();
			String[] keys2 = new String[keys.size()];
			keys.toArray(keys2);
			for (int i = 0, to = keys2.length; i < to; i++) {
				String k = keys2[i];
				String[] mods = modifiers.get(k);
				if (mods != null) {
					PropertyListener l = list.get(k);
					l.onPropertyReady(k, processModifiers(value, mods));
				} else {
					PropertyListener l = list.get(k);
					l.onPropertyReady(k, value);
				}
			}
		}
	}

	public static PropertyManager instance;

	/**
	 * In-memory only; never written to disk, unlike cookies.
	 */
	JSONObject properties = new JSONObject();
	JSONObject cookies;
	HashMap<String, ListenerRegistration> listeners = new HashMap<>();
	/**
	 * Holds the listener built by addListenerFunction for each resolved key, so a later call can
	 * replace or remove it.
	 */
	HashMap<String, ReferenceListenerFunction> listenerFunctions = new HashMap<>();

	private PropertyManager() {
		String p = Util.loadFromDisk(CustomApplication.instance
				.localPath + "/cache/cookies.json");
		// Any failure to parse the loaded text falls back to an empty cookie object.
		try {
			cookies = new JSONObject(p);
		} catch (Exception e) {
			cookies = new JSONObject();
		}
	}

	/**
	 * Rewrites the whole cookie object; every cookie change calls this right after modifying
	 * cookies.
	 */
	private void saveCookies() {
		Util.saveToDisk(CustomApplication.instance.localPath
						+ "/cache/cookies.json",
				instance.cookies.toString());
	}

	public static void init() {
		instance = new PropertyManager();
	}

	public static Object get(String key) {
		if (instance == null) {
			return key;
		}
		try {
			if (key.startsWith("@cookie")) {
				return instance.getProperty(key);
			}
			if (key.startsWith("@property")) {
				return instance.getProperty(key);
			}
			if (key.startsWith("@element")) {
				return null;
			}
			if (key.startsWith("@app")) {
				return null;
			}
			if (key.startsWith("@firebase")) {
				return FirebaseManager.get(key);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return key;
	}

	public static void getKey(Object what, Context c, PropertyListener l,
			String key) {
		replace(true, what, c, l, key);
	}

	public static void get(Object what, Context c, PropertyListener l,
			String key) {
		replace(false, what, c, l, key);
	}

	/**
	 * Core resolver. Values that are neither String nor Reference are handed back unchanged; text
	 * is split into sub-expressions that are resolved one at a time, each result being substituted
	 * into the remaining ones.
	 */
	public static void replace(final boolean isAKey, Object what,
			final Context c, final PropertyListener l, final String key) {
		if (instance == null || l == null) {
			return;
		}
		String text = null;
		if (what instanceof String || what instanceof Reference && what != null) {
			if (what instanceof Reference) {
				text = ((Reference) what).path;
			} else {
				text = (String) what;
			}
		} else {
			l.onPropertyReady(key, what);
			return;
		}
		// collect every distinct "(@...)" sub-expression, resolved before the whole text
		final List<Replacement> replacements = new ArrayList<>();
		int p2 = -1, len2 = text.length(), p3;
		// For each "(@", counts parenthesis depth from 1 until it returns to 0 and records the
		// text between the outer parentheses. Because scanning resumes just after "(@", nested
		// expressions are collected as well: "(@property.(@cookie.id))" yields
		// "@property.(@cookie.id)" and "@cookie.id". An unclosed "(@" adds nothing.
		for (p3 = text.indexOf("(@", p2); p3 >= 0; p3 = text.indexOf("(@", p2)) {
			p2 = p3 + 2;
			int s = 1;
			boolean added = false;
			for (int p4 = p2; p3 >= 0 && p4 < len2 && !added; p4++) {
				char c2 = text.charAt(p4);
				if (c2 != '(') {
					if (c2 == ')') {
						s--;
						if (s == 0) {
							String k = text.substring(p3 + 1, p4);
							Replacement r;
							boolean add = true;
							// Duplicate sub-expressions are recorded once, since one substitution
							// pass replaces every occurrence.
							for (int i = replacements.size() - 1; i >= 0; i--) {
								r = replacements.get(i);
								if (r.key.equals(k)) {
									add = false;
									break;
								}
							}
							if (add) {
								replacements.add(new Replacement(k));
							}
							added = true;
						}
					}
				} else {
					s++;
				}
			}
		}
		// The whole text is always appended, so the list is never empty and the final entry is the
		// full expression.
		replacements.add(new Replacement(text));
		// The handler always resolves index 0 next and substitutes its value into every later
		// entry. Sorting ascending by length places contained sub-expressions before the
		// expressions that contain them.
		if (replacements.size() > 1) {
			Collections.sort(replacements, new Comparator<Replacement>() {
				@Override
				public int compare(Replacement r1, Replacement r2) {
					return r1.length - r2.length;
				}
			});
		}
		// Driven through dispatchMessage, which runs handleMessage directly on the calling thread
		// rather than posting to the main looper. Synchronous sources therefore recurse
		// immediately, and asynchronous ones continue from their own callback.
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message inputMessage) {
				super.handleMessage(inputMessage);
				String key2 = replacements.get(0).key;
				// In key mode, once only the full text remains, the expanded text itself is the
				// answer.
				if (replacements.size() == 1 && isAKey) {
					l.onPropertyReady(key, key2);
					return;
				}
				// The surrogate is l2; every branch reports back to it with key2 as the tag so it
				// knows which text to replace.
				PropertyListener surrogate = (PropertyListener) inputMessage.obj;
				if (key2.startsWith("@cookie")) {
					surrogate.onPropertyReady(key2, instance
							.getProperty(key2));
				} else if (key2.startsWith("@property")) {
					surrogate.onPropertyReady(key2, instance
							.getProperty(key2));
				} else if (key2.startsWith("@app")) {
					CustomApplication.instance.getAppProperty(key2,
							surrogate, key2);
				} else if (key2.startsWith("@element")
						|| key2.startsWith("@wrapper")) {
					CustomApplication.instance.getElementProperty(key2,
							surrogate, key2);
				} else if (key2.startsWith("@assets")) {
					surrogate.onPropertyReady(key2, Util
							.loadFromAssets(key2, c));
				} else if (key2.startsWith("@file")) {
					surrogate.onPropertyReady(key2,
							CustomApplication.instance
									.uriFromFile(key2));
				} else if (key2.startsWith("@field")) {
					// @field keys are read from the Reference that was passed in as what.
					surrogate.onPropertyReady(key2,
							((Reference) what).get(key2));
				} else if (key2.startsWith("@firebase")) {
					FirebaseManager.get(key2, c, surrogate, key2);
				} else if (key2.startsWith("@database")) {
					DatabaseManager.getText(key2, c, new DatabaseManager.DatabaseListener() {
						@Override
						public void onDataRead(Object json) {
							surrogate.onPropertyReady(key2, json);
						}

						@Override
						public void onDataFailed() {
							surrogate.onPropertyReady(key2, null);
						}
					});
				} else if (replacements.size() > 1) {
					surrogate.onPropertyReady(key2, key2);
				} else {
					l.onPropertyReady(key, ObjectUtil.fixObjectType(key2));
				}
			}
		};
		PropertyListener l2 = new PropertyListener() {
			@Override
			public void onPropertyReady(String key2, Object result) {
				int s = replacements.size();
				// Last entry resolved: null and non-string results are delivered as is, while a
				// string is substituted into the entry's text, wrapped in parentheses when the
				// entry was.
				if (s == 1) {
					if (!(result instanceof String) || result == null) {
						l.onPropertyReady(key, result);
					} else {
						Replacement r = replacements.get(0);
						if (r.key.startsWith("(")
								&& r.key.endsWith(")")) {
							r.replace("(" + key2 + ")", result
									.toString());
						} else {
							r.replace(key2, result.toString());
						}
						l.onPropertyReady(key, r.key);
					}
					return;
				}
				// A sub-expression that resolves to null is substituted by its own key text, so
				// the outer expression keeps the unresolved reference.
				if (result == null) {
					result = key2;
				}
				// Example: entries ["@cookie.id", "@property.(@cookie.id)"] with id 42 turn the
				// second into "@property.42"; index 0 is then dropped and the next entry is
				// resolved.
				for (int i = s - 1; i > 0; i--) {
					replacements.get(i).replace("(" + key2 + ")",
							result.toString());
				}
				replacements.remove(0);
				Message m = new Message();
				m.obj = this;
				handler.dispatchMessage(m);
			}
		};
		Message m = new Message();
		m.obj = l2;
		handler.dispatchMessage(m);
	}

	/**
	 * Keys without "@" store nothing; listeners registered under that exact key are only notified
	 * with null.
	 */
	public static void set(String key, Object value, Event.EventCaller ec,
			Context c) {
		if (key == null) {
			return;
		}
		if (!key.startsWith("@")) {
			ListenerRegistration r = instance.listeners.get(key);
			if (r != null) {
				r.notify(null);
			}
			return;
		}
		set(key, value, ec);
	}

	private static void set(String key, Object value, Event.EventCaller ec) {
		if (key == null) {
			return;
		}

		ListenerRegistration r = instance.listeners.get(key);
		// substring(9) strips "@element.", so "@element.text" sets "text" on the event caller.
		if (key.startsWith("@element")) {
			if (ec != null) {
				ec.setElementProperty(key.substring(9), value);
			}
			if (r != null) {
				r.notify(value);
			}
		} else if (key.startsWith("@wrapper") || key.startsWith("@section")) {
			CustomApplication.instance.setElementProperty(key,
					value);
			if (r != null) {
				r.notify(value);
			}
		} else {
			set(key, value);
		}
	}

	public static void delete(String key, Event.EventCaller ec) {
		if (key == null) {
			return;
		}
		PropertyListener l2 = new PropertyListener() {

			@Override
			public void onPropertyReady(String property1, Object result) {
				if (result == null) {
					return;
				}
				String key = result.toString();
				ListenerRegistration r = instance.listeners.get(key);
				if (key.startsWith("@cookie")) {
					// substring(8) strips "@cookie."; the stored value is passed to
					// Util.removeFile before the entry is dropped and the file rewritten.
					String cKey = key.substring(8);
					String v = instance.cookies.optString(cKey, null);
					Util.removeFile(v);
					instance.cookies.remove(cKey);
					instance.saveCookies();
					if (r != null) {
						r.notify(null);
					}
				} else if (key.startsWith("@property")) {
					String cKey = key.substring(10);
					String v = instance.properties.optString(cKey, null);
					Util.removeFile(v);
					instance.properties.remove(cKey);
					if (r != null) {
						r.notify(null);
					}
				} else if (key.startsWith("@file")) {
					CustomApplication.instance.saveToFile(key, null);
					if (r != null) {
						r.notify(null);
					}
				} else if (key.startsWith("@firebase")) {
					FirebaseManager.delete(key);
				} else if (key.startsWith("@database")) {
					DatabaseManager.delete(key, CustomApplication.instance
							.getApplicationContext());
				}
			}
		};
		getKey(key, CustomApplication.instance.getApplicationContext(), l2,
				"what");
	}

	/**
	 * Strings and booleans concatenate onto the current value's text, and two numbers add as
	 * doubles. Examples: add "x" to 3 gives "3x", add 2 to 3 gives 5.0, add 2 to "3" gives "32",
	 * and a null current value gives add itself.
	 */
	public static Object calculateAdd(Object add, Object value) {
		if (value == null) {
			return add;
		}
		if (add instanceof String || add instanceof Boolean) {
			return value.toString() + add;
		}
		if (add instanceof Integer || add instanceof Long || add instanceof Double) {
			if (value instanceof String || value instanceof Boolean) {
				return value.toString() + add;
			} else {
				return ((Number) add).doubleValue() + ((Number) value).doubleValue();
			}
		}
		return value.toString() + add.toString();
	}

	public static void add(final Object add, String key, String entry) {
		add(add, key, entry, null);
	}

	public static void add(final Object add, final String entryKey, String entry, final Event e) {
		if (entry == null) {
			return;
		}
		try {
			PropertyListener l2 = new PropertyListener() {
				@Override
				public void onPropertyReady(String property1, Object result) {
					final String key = result.toString();
					PropertyListener l3 = new PropertyListener() {
						@Override
						public void onPropertyReady(String key1, Object value1) {
							try {
								String keyId = null;
								if (value1 == null) {
									keyId = null;
								} else {
									// "%.0f" drops the fraction a Double id would otherwise print,
									// so 5.0 becomes "5".
									if (value1 instanceof Double) {
										keyId = String.format("%.0f", value1);
									} else {
										keyId = value1.toString();
									}
								}
								if (key.startsWith("@cookie")) {
									// A missing entry reads as null, so calculateAdd stores add
									// unchanged.
									Object v = get(key);
									v = calculateAdd(add, v);
									instance.cookies.put(key.substring(8), v);
									instance.saveCookies();
									ListenerRegistration r = instance.listeners
											.get(key);
									if (r != null) {
										r.notify(v);
									}
								} else if (key.startsWith("@property")) {
									Object v = get(key);
									v = calculateAdd(add, v);
									instance.properties
											.put(key.substring(10), v);
									ListenerRegistration r = instance.listeners
											.get(key);
									if (r != null) {
										r.notify(v);
									}
								} else if (key.startsWith("@firebase")) {
									FirebaseManager.add(add, keyId, key);
								} else if (key.startsWith("@database")) {
									// The registration is looked up under the key cut at the first
									// dot after the table name, e.g. "@database.users.5" gives
									// "@database.users". Searching from index 11 skips the dot at
									// index 9 that ends "@database.".
									int i = key.indexOf('.', 11);
									ListenerRegistration rr = null;
									if (i > 0) {
										String ref = key.substring(0, i);
										rr = instance.listeners.get(ref);
									}
									DatabaseManager
											.add(
													add,
													keyId,
													key,
													CustomApplication.instance
															.getApplicationContext(),
													rr);
								}
								// Advances the calling event once the write has been started;
								// skipped when an exception is thrown above.
								if (e != null) {
									e.prepareNextFunction();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					};
					get(entryKey, CustomApplication.instance
							.getApplicationContext(), l3, "entryKey");
				}
			};
			getKey(entry, CustomApplication.instance.getApplicationContext(),
					l2, "to");
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void set(final String key, Object value) {
		try {
			ListenerRegistration r = instance.listeners.get(key);
			// Same rule as the four-argument set: keys without "@" only notify listeners with
			// null.
			if (!key.startsWith("@")) {
				if (r != null) {
					r.notify(null);
				}
				return;
			}
			if (key == null) {
				return;
			}
			if (key.startsWith("@cookie")) {
				// A bare "@cookie" (7 characters) clears every cookie; otherwise "@cookie." is
				// stripped and the remainder is the stored name.
				if (key.length() == 7) {
					instance.cookies = new JSONObject();
					instance.saveCookies();
				} else {
					instance.cookies.put(key.substring(8), value);
					instance.saveCookies();
				}
				if (r != null) {
					r.notify(value);
				}
			} else if (key.startsWith("@property")) {
				// A bare "@property" (9 characters) resets all properties.
				if (key.length() == 9) {
					instance.properties = new JSONObject();
				} else {
					instance.properties.put(key.substring(10), value);
				}
				if (r != null) {
					r.notify(value);
				}
			} else if (key.startsWith("@clipboard.text")) {
				ClipboardManager clipboard = (ClipboardManager) CustomApplication.instance
						.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("txt", value.toString());
				clipboard.setPrimaryClip(clip);
				if (r != null) {
					r.notify(value);
				}
			} else if (key.startsWith("@file")) {
				CustomApplication.instance.saveToFile(key, value);
				if (r != null) {
					r.notify(value);
				}
			} else if (key.startsWith("@firebase")) {
				// Remote stores receive the registration so that they can notify listeners
				// themselves.
				FirebaseManager.set(key, value, r);
			} else if (key.startsWith("@database")) {
				DatabaseManager.set(key, value, CustomApplication.instance
						.getApplicationContext(), r);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void set(final String key, long l) {
		set(key, new Long(l));
	}

	public static void set(final String key, boolean b) {
		set(key, new Boolean(b));
	}

	public static void collection(final String key, final String mode,
			final String destination, final String property, final Object value,
			final Event e, Context c) {
		if (key == null || !key.startsWith("@")) {
			if (e != null) {
				e.prepareNextFunction();
			}
			return;
		}
		if (key.startsWith("@firebase.firestore")) {
			FirestoreManager.collection(key, mode, destination, property, value, e, c);
			return;
		} else if (key.startsWith("@database")) {
			DatabaseManager.collection(key, mode, destination, property, value, e, c);
			return;
		}
		if (e != null) {
			e.prepareNextFunction();
		}
	}

	public static void checkCondition(final JSONObject condition,
			final Context c, final ConditionListener l) {
		checkCondition(condition, null, c, l);
	}

	/**
	 * Evaluates the first operator found in the fixed order is, is_not, less_than, more_than, in,
	 * not_in, includes, starts_with, ends_with. A condition with none of them resolves only "what"
	 * and never reports a result.
	 */
	public static void checkCondition(final JSONObject condition,
			final Object format, final Context c, final ConditionListener l) {
		if (instance == null) {
			return;
		}
		try {
			// Both operands arrive asynchronously and in either order; the tag "what" marks the
			// left side and any other tag marks the right. The result is computed only after both
			// have arrived.
			PropertyListener l3 = new PropertyListener() {
				Object what, is;
				boolean whatReady = false;
				boolean isReady = false;

				@Override
				public void onPropertyReady(String key, Object value) {
					try {
						if (key.equals("what")) {
							what = value;
							whatReady = true;
							if (!isReady) {
								return;
							}
						} else {
							is = value;
							isReady = true;
							if (!whatReady) {
								return;
							}
						}
						// null becomes the text "null", so a missing value equals the literal
						// "null".
						if (what == null) {
							what = "null";
						}
						if (is == null) {
							is = "null";
						}

						// "and" is evaluated only when the comparison holds and "or" only when it
						// fails, each recursively with the same format and listener, so their
						// result replaces this one.
						if (condition.has("is")) {
							if (is.toString().equals(what.toString())) {
								if (condition.has("and")) {
									checkCondition(condition
											.getJSONObject("and"), format, c, l);
								} else {
									l.onConditionResult(true);
								}
							} else {
								if (condition.has("or")) {
									checkCondition(condition
											.getJSONObject("or"), format, c, l);
								} else {
									l.onConditionResult(false);
								}
							}
							return;
						} else if (condition.has("is_not")) {
							if (is.toString().equals(what.toString())) {
								l.onConditionResult(false);
							} else {
								l.onConditionResult(true);
							}
							return;
						} else if (condition.has("less_than")) {
							// Numeric comparison when both sides parse, otherwise a
							// case-insensitive text comparison. "9" vs "10" is true numerically,
							// though as text it would be false.
							try {
								Double n1 = Double.parseDouble(what.toString());
								Double n2 = Double.parseDouble(is.toString());
								l.onConditionResult(n1 < n2);
							} catch (Exception ex) {
								int r = what.toString().compareToIgnoreCase(
										is.toString());
								l.onConditionResult(r < 0);
							}
							return;
						} else if (condition.has("more_than")) {
							try {
								Double n1 = Double.parseDouble(what.toString());
								Double n2 = Double.parseDouble(is.toString());
								l.onConditionResult(n1 > n2);
							} catch (Exception ex) {
								int r = what.toString().compareToIgnoreCase(
										is.toString());
								l.onConditionResult(r > 0);
							}
							return;
						} else if (condition.has("in")) {
							l.onConditionResult(Util.isIn(what, is.toString()));
							return;
						} else if (condition.has("not_in")) {
							l.onConditionResult(!Util
									.isIn(what, is.toString()));
							return;
						} else if (condition.has("includes")) {
							try {
								l.onConditionResult(what.toString().indexOf(
										is.toString()) >= 0);
							} catch (Exception ex) {
								l.onConditionResult(false);
							}
							return;
						} else if (condition.has("starts_with")) {
							try {
								l.onConditionResult(what.toString()
										.startsWith(is.toString()));
							} catch (Exception ex) {
								l.onConditionResult(false);
							}
							return;
						} else if (condition.has("ends_with")) {
							try {
								l.onConditionResult(what.toString().endsWith(
										is.toString()));
							} catch (Exception ex) {
								l.onConditionResult(false);
							}
							return;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			String what = condition.getString("what");
			// With a format, the operand is wrapped in a Reference so that @field keys inside it
			// are read from that object.
			if (format != null) {
				get(new Reference(what, format), c, l3, "what");
			} else {
				get(what, c, l3, "what");
			}
			if (condition.has("is")) {
				String is = condition.getString("is");
				if (format != null) {
					get(new Reference(is, format), c, l3, "is");
				} else {
					get(is, c, l3, "is");
				}
				return;
			} else if (condition.has("is_not")) {
				String is = condition.getString("is_not");
				if (format != null) {
					get(new Reference(is, format), c, l3, "is_not");
				} else {
					get(is, c, l3, "is_not");
				}
				return;
			} else if (condition.has("less_than")) {
				String is = condition.getString("less_than");
				if (format != null) {
					get(new Reference(is, format), c, l3, "less_than");
				} else {
					get(is, c, l3, "less_than");
				}
				return;
			} else if (condition.has("more_than")) {
				String is = condition.getString("more_than");
				if (format != null) {
					get(new Reference(is, format), c, l3, "more_than");
				} else {
					get(is, c, l3, "more_than");
				}
				return;
			} else if (condition.has("in")) {
				String is = condition.getString("in");
				if (format != null) {
					get(new Reference(is, format), c, l3, "in");
				} else {
					get(is, c, l3, "in");
				}
				return;
			} else if (condition.has("not_in")) {
				String is = condition.getString("not_in");
				if (format != null) {
					get(new Reference(is, format), c, l3, "not_in");
				} else {
					get(is, c, l3, "not_in");
				}
				return;
			} else if (condition.has("includes")) {
				String is = condition.getString("includes");
				if (format != null) {
					get(new Reference(is, format), c, l3, "includes");
				} else {
					get(is, c, l3, "includes");
				}
				return;
			} else if (condition.has("starts_with")) {
				String is = condition.getString("starts_with");
				if (format != null) {
					get(new Reference(is, format), c, l3, "starts_with");
				} else {
					get(is, c, l3, "starts_with");
				}
				return;
			} else if (condition.has("ends_with")) {
				String is = condition.getString("ends_with");
				if (format != null) {
					get(new Reference(is, format), c, l3, "ends_with");
				} else {
					get(is, c, l3, "ends_with");
				}
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private Object getProperty(String key) {
		String propertyKey;
		// split on dots that are not inside parentheses
		String[] modifiers = key.split("\\.(?![^()]*+\\))");
		propertyKey = modifiers[0];
		Object aux = null;
		if (propertyKey.equals("@property")) {
			aux = instance.properties.opt(modifiers[1]);
		} else if (propertyKey.equals("@cookie")) {
			aux = instance.cookies.opt(modifiers[1]);
		}
		return processModifiers(aux, modifiers);
	}

	public Object processModifiers(Object aux, String[] modifiers) {
		return processModifiers(aux, modifiers, 0);
	}

	/**
	 * Applies modifiers[start] to aux, then recurses on the next index. A null value ends the
	 * chain with null.
	 */
	public Object processModifiers(Object aux, String[] modifiers, int start) {
		// Arrays that still begin with an "@" prefix skip the prefix and the entry name; arrays
		// from ListenerRegistration hold only modifiers and start at 0.
		if (start == 0 && modifiers[0].startsWith("@")) {
			start += 2;
		}
		Object result = aux;
		if (result == null) {
			return result;
		}
		if (start >= modifiers.length) {
			return result;
		}
		try {
			String modifier = modifiers[start];
			result = null;
			// On a JSONObject the modifier is a field name, and a missing field yields null.
			if (aux instanceof JSONObject) {
				try {
					JSONObject json = (JSONObject) aux;
					if (json.has(modifier)) {
						result = json.get(modifier);
					}
				} catch (Exception e) {

				}
			} else if (modifier.equals("length")) {
				String aux2 = null;
				if (aux instanceof String) {
					aux2 = (String) aux;
				} else {
					aux2 = aux.toString();
				}
				result = aux2.length();
			} else if (modifier.equals("trim")) {
				String aux2 = null;
				if (aux instanceof String) {
					aux2 = (String) aux;
					result = aux2.trim();
				} else {
					result = aux;
				}
			} else if (modifier.equals("md5")) {
				String aux2 = null;
				if (aux instanceof String) {
					aux2 = (String) aux;
				} else {
					aux2 = aux.toString();
				}
				result = Util.md5(aux2);
			} else if (modifier.equals("sha256")) {
				String aux2 = null;
				if (aux instanceof String) {
					aux2 = (String) aux;
				} else {
					aux2 = aux.toString();
				}
				result = Util.sha256(aux2);
			} else if (modifier.equals("urlencode")) {
				String aux2 = null;
				if (aux instanceof String) {
					aux2 = (String) aux;
				} else {
					aux2 = aux.toString();
				}
				result = URLEncoder.encode(aux2, "utf-8");
			} else if (modifier.equals("urldecode")) {
				String aux2 = null;
				if (aux instanceof String) {
					aux2 = (String) aux;
				} else {
					aux2 = aux.toString();
				}
				result = URLDecoder.decode(aux2, "utf-8");
			} else if (modifier.equals("lower")) {
				String aux2 = null;
				if (aux instanceof String) {
					aux2 = ((String) aux).toLowerCase();
				} else {
					aux2 = aux.toString();
				}
				result = aux2.toLowerCase();
			} else if (modifier.equals("upper")) {
				String aux2 = null;
				if (aux instanceof String) {
					aux2 = ((String) aux).toUpperCase();
				} else {
					aux2 = aux.toString();
				}
				result = aux2.toUpperCase();
			} else if (modifier.startsWith("distanceTo")) {
				String aux2 = null, c = null;
				if (aux instanceof String) {
					aux2 = (String) aux;
					c = modifier.substring(10);
				} else {
					aux2 = aux.toString();
					c = modifier.substring(10);
				}
				result = ObjectUtil.distance(aux2, c);
			} else if (modifier.equals("json")) {
				try {
					JSONObject json = new JSONObject((String) aux);
					result = json;
				} catch (Exception e) {
					return null;
				}
			} else if (modifier.indexOf("-") > 0) {
				String aux2 = null;
				if (aux instanceof String) {
					aux2 = (String) aux;
				} else {
					aux2 = aux.toString();
				}
				String rest = modifier;
				String[] parts = rest.split("-");
				int from = Integer.parseInt(parts[0]);
				if (from < 0) {
					from = 0;
				}
				int to = Integer.parseInt(parts[1]);
				if (to >= aux2.length()) {
					to = aux2.length();
				}
				if (to <= from) {
					return null;
				}
				result = aux2.substring(from, to);
			} else if (modifier.equals("text")) {
				result = ObjectUtil.numberToString(aux, null);
			} else if (modifier.startsWith("+")) {
				String aux2 = modifier.substring(1);
				result = ObjectUtil.sum(aux, aux2);
			} else if (modifier.startsWith("-")) {
				String aux2 = modifier.substring(1);
				result = ObjectUtil.subtract(aux, aux2);
			} else if (modifier.startsWith("*")) {
				String aux2 = modifier.substring(1);
				result = ObjectUtil.multiply(aux, aux2);
			} else if (modifier.startsWith("/")) {
				String aux2 = modifier.substring(1);
				result = ObjectUtil.divide(aux, aux2);
			} else if (modifier.startsWith("%")) {
				String aux2 = modifier.substring(1);
				result = ObjectUtil.rest(aux, aux2);
			} else if (modifier.endsWith("%")) {
				String aux2 = modifier.substring(0, modifier.length() - 1);
				result = ObjectUtil.percent(aux, aux2);
			} else if (modifier.startsWith("^")) {
				String aux2 = modifier.substring(1);
				result = ObjectUtil.exp(aux, aux2);
			} else if (modifier.startsWith("d")) {
				String aux2 = modifier.substring(1);
				result = ObjectUtil.round(aux, aux2);
			} else if (modifier.equals("abs")) {
				result = ObjectUtil.abs(aux);
			} else if (modifier.equals("sin")) {
				result = ObjectUtil.sin(aux, null);
			} else if (modifier.equals("cos")) {
				result = ObjectUtil.cos(aux, null);
			} else if (modifier.equals("tan")) {
				result = ObjectUtil.tan(aux, null);
			} else if (modifier.equals("asin")) {
				result = ObjectUtil.asin(aux, null);
			} else if (modifier.equals("acos")) {
				result = ObjectUtil.acos(aux, null);
			} else if (modifier.equals("atan")) {
				result = ObjectUtil.atan(aux, null);
			} else if (modifier.equals("sqrt")) {
				result = ObjectUtil.sqrt(aux, null);
			} else if (modifier.equals("int")) {
				String aux2 = null;
				if (aux instanceof String) {
					aux2 = (String) aux;
				} else {
					aux2 = aux.toString();
				}
				// Parses as double and truncates toward zero, so "3.9" gives 3.
				int n = (int) Double.parseDouble(aux2);
				result = n;
			} else {
				String aux2 = null;
				if (aux instanceof String) {
					aux2 = (String) aux;
				} else {
					aux2 = aux.toString();
				}
				// Any other modifier must be a character index: "abc" with "1" gives "b", and an
				// out-of-range index gives null. A non-numeric modifier throws and is handled
				// below.
				int n = Integer.parseInt(modifier);
				if (n >= 0 && n < aux2.length()) {
					result = "" + aux2.charAt(n);
				} else {
					return null;
				}
			}
			result = processModifiers(result, modifiers, start + 1);
		} catch (Exception e) {
			e.printStackTrace();
			result = aux;
		}
		return result;
	}

	public static void cancelListener(String key) {
		if (instance != null) {
			instance.listeners.remove(key);
		}
	}
	
	/**
	 * Expands nested parts of the key first, then registers under the resulting text.
	 */
	public static void addPropertyListener(String key, PropertyListener l,
			final String listenerKey) {
		if (instance == null || l == null) {
			return;
		}
		PropertyListener l4 = new PropertyListener() {
			@Override
			public void onPropertyReady(String key, Object result) {
				instance.addListener(result.toString(), l, listenerKey);
			}
		};
		getKey(key, CustomApplication.instance.getApplicationContext(), l4,
				"addPropertyListener");
	}

	/**
	 * Exact-key lookup; no modifiers are stripped before matching.
	 */
	public static void notifyListeners(String key, Object data) {
		if (key == null) {
			return;
		}
		ListenerRegistration r = instance.listeners.get(key);
		if (r != null) {
			r.notify(data);
		}
	}

	private void addListener(String key, PropertyListener l, String listenerKey) {
		String modifiers = null;
		// Key "@cookie.name.upper" registers under "@cookie.name" with modifier chain "upper", so
		// writes to the entry reach listeners that asked for a derived form.
		if (key.startsWith("@property") || key.startsWith("@cookie")) {
			String[] parts = key.split("\\.(?![^()]*+\\))");
			key = parts[0] + "." + parts[1];
			for (int i = 2, to = parts.length; i < to; i++) {
				if (modifiers == null) {
					modifiers = parts[i];
				} else {
					modifiers += "." + parts[i];
				}
			}
		}
		ListenerRegistration r = listeners.get(key);
		if (r == null) {
			r = new ListenerRegistration();
			r.key = key;
		}
		r.add(listenerKey, l, modifiers);
		listeners.put(key, r);
	}

	/**
	 * Drops every listener of the exact key; assumes init() has run.
	 */
	public static void removeListener(String key) {
		ListenerRegistration r = instance.listeners.get(key);
		if (r != null) {
			r.list.clear();
		}
		instance.listeners.remove(key);
	}

	/*
	 * Removes only the listener registered under the given tag; the whole
	 * registration is dropped once no listener is left.
	 */
	public static void removeListener(final String input, final String listenerKey) {
		if (instance == null) {
			return;
		}
		PropertyListener l2 = new PropertyListener() {
			@Override
			public void onPropertyReady(String property1, Object result) {
				String key = result.toString();
				// Normalizes the key the same way addListener does, so the registration it created
				// is found.
				if (key.startsWith("@property") || key.startsWith("@cookie")) {
					String[] parts = key.split("\\.(?![^()]*+\\))");
					key = parts[0] + "." + parts[1];
				}
				ListenerRegistration r = instance.listeners.get(key);
				if (r != null) {
					r.list.remove(listenerKey);
					if (r.list.size() == 0) {
						instance.listeners.remove(key);
					}
				}
			}
		};
		getKey(input, CustomApplication.instance.getApplicationContext(), l2,
				listenerKey);
	}

	/**
	 * "what" names the watched key and "onchanged" the actions to run. An absent array unregisters
	 * the "#function" tag and forgets the stored function; otherwise a new function replaces any
	 * earlier one for that key.
	 */
	public static void addListenerFunction(final JSONObject json,
			final Event.EventCaller ec) {
		PropertyListener l1 = new PropertyListener() {
			@Override
			public void onPropertyReady(String key, Object result1) {
				if (result1 == null) {
					return;
				}
				String key2 = result1.toString();
				JSONArray array = json.optJSONArray("onchanged");
				if (array == null) {
					removeListener(key2, "#function");
					instance.listenerFunctions.remove(key2);
					return;
				}
				Event e = new Event(array, ec,
						CustomApplication.instance
								.getApplicationContext());
				ReferenceListenerFunction rlf = new ReferenceListenerFunction(
						e);
				instance.listenerFunctions.put(key2, rlf);
				if (key2.startsWith("@firebase.firestore")) {
					FirestoreManager.prepare();
					// substring(20) strips "@firebase.firestore." before handing the path to
					// Firestore.
					FirestoreManager.addEventListener(key2.substring(20), rlf,
							"#function");
				} else {
					addPropertyListener(key2, rlf, "#function");
				}
			}
		};
		getKey(json.optString("what"), CustomApplication.instance
				.getApplicationContext(), l1, "addPropertyListener");
	}

	public static ListenerRegistration getListenerRegistration(String key) {
		if (instance != null) {
			return instance.listeners.get(key);
		}
		return null;
	}

	public static String getFinalKey(String key) {
		return key;
	}
}
