/*
 * Converts Compose Color values to and from Gson JSON objects that hold four float components
 * under the keys r, g, b and a. It has no effect until it is registered with a Gson builder as a
 * type adapter.
 */
package cn.ralbelio.whiteboard.data.persistence

import androidx.compose.ui.graphics.Color
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class ColorJsonAdapter : JsonSerializer<Color>, JsonDeserializer<Color> {
    
    override fun serialize(
        src: Color?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        if (src == null) return JsonNull.INSTANCE
        val obj = JsonObject()
        obj.addProperty("r", src.red)
        obj.addProperty("g", src.green)
        obj.addProperty("b", src.blue)
        obj.addProperty("a", src.alpha)
        return obj
    }
    
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Color {
        // Missing or JSON-null input reads back as opaque black, so a null that serialize wrote
        // comes back as black rather than null.
        if (json == null || json.isJsonNull) return Color.Black
        val obj = json.asJsonObject
        return Color(
            obj.get("r").asFloat,
            obj.get("g").asFloat,
            obj.get("b").asFloat,
            obj.get("a").asFloat
        )
    }
}
