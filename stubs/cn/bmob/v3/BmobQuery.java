/*
 * Stand-in for the Bmob SDK's query: reads the table that the listener's type argument names
 * (FindListener<Version> reads Version.json in the store) into that class, with Gson.
 */
package cn.bmob.v3;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class BmobQuery<T> {

    public void findObjects(FindListener<T> listener) {
        Type row = ((ParameterizedType) listener.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        String table = ((Class<?>) row).getSimpleName();
        List<T> rows = null;
        BmobException error = null;
        try (Reader reader = new InputStreamReader(
                new FileInputStream(new File(Bmob.getStore(), table + ".json")), StandardCharsets.UTF_8)) {
            rows = new Gson().fromJson(reader, TypeToken.getParameterized(List.class, row).getType());
        } catch (IOException | JsonParseException e) {
            // Failures reach the listener as a BmobException that carries only a message, whereas
            // the SDK's exception also carries an error code.
            error = new BmobException("table " + table + ": " + e.getMessage());
        } catch (BmobException e) {
            error = e;
        }
        List<T> found = rows;
        BmobException exception = error;
        Bmob.runOnMainThread(() -> listener.done(found, exception));
    }
}
