/*
 * Tests ToolsViewModel under Robolectric with the application context. It covers the tool lists
 * against ToolProvider, how setCurrentTool changes toolConfig and the polygon dialog flag, and
 * what carries over into a second instance. Carry-over is checked by building another view model
 * on the same context and reading back after initPersistenceManager or bindOverlayPage, as after a
 * restart.
 */
package cn.ralbelio.whiteboard.ui.tools

import android.content.Context
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import cn.ralbelio.whiteboard.ui.tools.data.ToolProvider
import cn.ralbelio.whiteboard.ui.tools.data.ToolType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolsViewModelTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun catalogueServesEveryToolOfTheLists() {
        val lists = ToolsViewModel().toolListsState.value
        // All three lists are joined, so any type without a catalogue entry fails with its own
        // name.
        val types = lists.allTools + lists.all_BG_Tools + lists.all_BG_Tacticalboard
        types.forEach { assertNotNull("no tool for $it", ToolProvider.getToolByType(it)) }
    }

    @Test
    fun pickingAShapeMakesItThePrimaryToolAndPolygonOpensTheSidesPicker() {
        val vm = ToolsViewModel()
        vm.setCurrentTool(context, Size(800f, 600f), ToolType.Rectangle)
        assertEquals(ToolType.Rectangle, vm.toolConfig.value.primaryTool)

        vm.setCurrentTool(context, Size(800f, 600f), ToolType.RegularPolygon)
        assertEquals(ToolType.RegularPolygon, vm.toolConfig.value.primaryTool)
        assertTrue(vm.showPolygonSidesPickerDialog.value)
        vm.withNumberofSide(7)
        assertEquals(7, vm.toolConfig.value.numberOfSide)

        // Dash acts as a modifier: it turns on dashEnabled and leaves primaryTool at
        // RegularPolygon.
        vm.setCurrentTool(context, Size(800f, 600f), ToolType.Dash)
        assertTrue(vm.toolConfig.value.dashEnabled)
        assertEquals(ToolType.RegularPolygon, vm.toolConfig.value.primaryTool)
    }

    @Test
    fun shortcutsColoursAndWidthsStayAfterARestart() {
        val first = ToolsViewModel()
        first.initPersistenceManager(context)
        first.addCustomTool(ToolType.Cone, 20, context)
        // Arrow is checked below as absent after the reload, so removals are saved as well as
        // additions.
        first.removeCustomTool(ToolType.Arrow, context)
        first.setQuickColor(0, Color(0xFF123456), context)
        first.setQuickStrokeWidth(1, 9f, context)

        val second = ToolsViewModel()
        second.initPersistenceManager(context)
        val custom = second.toolListsState.value.customTools
        assertTrue(ToolType.Cone in custom)
        assertFalse(ToolType.Arrow in custom)
        assertEquals(Color(0xFF123456), second.bottomToolbarState.value.quickColors[0])
        assertEquals(9f, second.bottomToolbarState.value.quickStrokeWidths[1])
    }

    @Test
    fun pageOverlaysAreSavedAndComeBackWhenThePageIsBoundAgain() {
        val vm = ToolsViewModel()
        // bindOverlayPage suspends; runBlocking holds the test thread until the page is bound.
        kotlinx.coroutines.runBlocking { vm.bindOverlayPage(context, "doc1", "page1") }
        vm.setCurrentTool(context, Size(800f, 600f), ToolType.Protractor)
        // The main looper is idled before and after flushOverlayPersistence, and the thread then
        // sleeps 300 ms, so queued work has run and the write has time to finish before a second
        // instance reads the page.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        vm.flushOverlayPersistence()
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        Thread.sleep(300)

        val other = ToolsViewModel()
        kotlinx.coroutines.runBlocking { other.bindOverlayPage(context, "doc1", "page1") }
        val images = other.movableImageStates.value
        // Picking the Protractor gives exactly one overlay image, tagged with that tool.
        assertEquals(1, images.size)
        assertEquals(ToolType.Protractor, images.single().overlayTool)

        // Page2 of the same document shows no overlays, so the saved overlays belong to page1
        // alone.
        kotlinx.coroutines.runBlocking { other.bindOverlayPage(context, "doc1", "page2") }
        assertTrue(other.movableImageStates.value.isEmpty())
    }
}
