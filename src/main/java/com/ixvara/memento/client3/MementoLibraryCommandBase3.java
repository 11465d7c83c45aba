/*
 * Base for POST commands about one library. The body is the attribute object A written by Gson,
 * not the parameter map. Subclasses extend MementoLibraryAttrBase with their own keys and supply
 * the command name and the result.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;

import java.util.HashMap;
import java.util.Map;

/**
 * POST of a command about one library. The attributes object is the JSON body; it always names
 * the library and the model and data versions the client holds.
 */
public abstract class MementoLibraryCommandBase3<R extends MementoResultBase3, A extends MementoLibraryCommandBase3.MementoLibraryAttrBase>
        extends MementoCommandWithAuthorizeBase<R> {
    /**
     * Entry values may hold NaN or infinite numbers, which plain Gson refuses to write.
     */
    private static final Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    /**
     * Serialized anew on every getRequestBody call, so changes made before execute are sent.
     */
    protected final A attr;

    /**
     * Gson writes these private fields by reflection under the given keys. Null fields of
     * subclasses are left out, since Gson does not serialize nulls by default.
     */
    public static class MementoLibraryAttrBase {
        @SerializedName("lib") private String libUUID;
        @SerializedName("model_version") private long modelVersion;
        @SerializedName("data_version") private long dataVersion;

        public MementoLibraryAttrBase(String libUUID, long modelVersion, long dataVersion) {
            this.libUUID = libUUID;
            this.modelVersion = modelVersion;
            this.dataVersion = dataVersion;
        }
    }

    public MementoLibraryCommandBase3(String sessionId, A attr) {
        super(sessionId);
        this.attr = attr;
    }

    @Override
    public Map<String, String> getCommandParams() {
        // Not sent: getRequestBody is overridden, and a body is always present.
        return new HashMap<>();
    }

    @Override
    protected String getRequestBody() {
        return gson.toJson(attr);
    }
}
