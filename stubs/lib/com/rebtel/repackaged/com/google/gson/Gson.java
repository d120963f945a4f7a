// Stand-in for the Gson copy repackaged inside the Sinch SDK (com.rebtel.repackaged.com.google.gson):
// hands on to the real com.google.gson.Gson.
package com.rebtel.repackaged.com.google.gson;

public class Gson {
    private final com.google.gson.Gson gson = new com.google.gson.Gson();

    public <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }
}
