// Stand-in for Flutter's embedding (io.flutter.plugin.common.JSONMethodCodec): a method call is the
// UTF-8 JSON object {"method", "args"}; a success envelope is [result], an error one
// [code, message, details]. Arguments arrive as org.json values.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class JSONMethodCodec implements MethodCodec {
    public static final JSONMethodCodec INSTANCE = new JSONMethodCodec();

    private static ByteBuffer encode(Object json) {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes).flip();
        return buffer;
    }

    private static Object decode(ByteBuffer message) {
        byte[] bytes = new byte[message.remaining()];
        message.get(bytes);
        try {
            return new JSONTokener(new String(bytes, StandardCharsets.UTF_8)).nextValue();
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    private static Object unwrap(Object value) {
        return value == JSONObject.NULL ? null : value;
    }

    @Override
    public ByteBuffer encodeMethodCall(MethodCall call) {
        try {
            return encode(new JSONObject().put("method", call.method).put("args", JSONObject.wrap(call.arguments)));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    @Override
    public MethodCall decodeMethodCall(ByteBuffer call) {
        Object json = decode(call);
        if (json instanceof JSONObject && ((JSONObject) json).opt("method") instanceof String) {
            JSONObject map = (JSONObject) json;
            return new MethodCall(map.optString("method"), unwrap(map.opt("args")));
        }
        throw new IllegalArgumentException("Invalid method call: " + json);
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return encode(new JSONArray().put(JSONObject.wrap(result)));
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        return encode(new JSONArray().put(code).put(JSONObject.wrap(message)).put(JSONObject.wrap(details)));
    }

    @Override
    public Object decodeEnvelope(ByteBuffer envelope) {
        Object json = decode(envelope);
        if (json instanceof JSONArray && ((JSONArray) json).length() == 1) {
            return unwrap(((JSONArray) json).opt(0));
        }
        if (json instanceof JSONArray && ((JSONArray) json).length() == 3) {
            JSONArray array = (JSONArray) json;
            // Flutter throws IllegalArgumentException unless the code is a string and the message
            // is null or a string. This stub instead turns any code into text and throws
            // ClassCastException for a message of another type.
            throw new FlutterException(array.optString(0), (String) unwrap(array.opt(1)), unwrap(array.opt(2)));
        }
        throw new IllegalArgumentException("Invalid envelope: " + json);
    }
}
