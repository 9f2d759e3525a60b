/*
 * Keeps boolean flags for each user, gid and cid triple in one map, which is written to JSON and
 * read back with Gson under the key "a".
 */
package eu.jaltador.heating.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class BoolKeyMap {

  // JSON key of the stored map
  @SerializedName("a")
  private HashMap<String, Boolean> values;

  public BoolKeyMap(HashMap<String, Boolean> values) {
    this.values = values;
  }

  /**
   * The key is the three strings joined with nothing between them.
   */
  public void setValue(String user, String gid, String cid, boolean value) {
    final String key = user + gid + cid;
    values.remove(key);
    values.put(key, value);
  }

  /**
   * A key that was never set reads as false.
   */
  public Boolean getValue(String user, String gid, String cid) {
    Boolean result = false;

    final String key = user + gid + cid;
    if (values.containsKey(key)) {
      result = values.get(key);
    }

    return result;
  }

  public String toJson() {
    return (new Gson()).toJson(this);
  }

  /**
   * Empty JSON or JSON that Gson cannot parse gives an empty map instead of throwing.
   */
  public static BoolKeyMap fromJson(final String json) {
    BoolKeyMap result = new BoolKeyMap(new HashMap<>());
    if (!TextUtils.isEmpty(json)) {
      try {
        result = (new Gson()).fromJson(json, BoolKeyMap.class);
      } catch (final Exception e) {
        // ignore
      }
    }
    return result;
  }
}
