/*
 * Room type converters that turn values into column types and back. Date becomes epoch
 * milliseconds, a string list becomes JSON text via Gson, and a Compose Color becomes a packed
 * ARGB Int. Each pair of methods is a matched write/read pair.
 */
package cn.ralbelio.whiteboard.data.local.converter

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Date

class Converters {
    private val gson = Gson()
    
    // 日期转换器
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }
    
    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
    
    // 字符串列表转换器
    @TypeConverter
    fun fromStringList(value: List<String>): String {
        return gson.toJson(value)
    }
    
    @TypeConverter
    fun toStringList(value: String): List<String> {
        // The anonymous TypeToken subclass keeps the List<String> type at runtime, which generic
        // erasure would otherwise lose.
        val listType = object : TypeToken<List<String>>() {}.type
        // When the stored text is JSON null, Gson returns null and this yields an empty list
        // instead.
        return gson.fromJson(value, listType) ?: emptyList()
    }
    
    // Color转换器
    @TypeConverter
    fun fromColor(color: Color): Int {
        // toArgb converts the color to sRGB before packing it into 32 bits.
        return color.toArgb()
    }
    
    @TypeConverter
    fun toColor(colorInt: Int): Color {
        return Color(colorInt)
    }
}
