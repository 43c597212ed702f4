/*
 * Runs a live drawing session with peers over one WebSocket room and keeps a ledger of every
 * stroke and locked image in the room, so that a peer who joins late can be brought up to date.
 * Public calls start, join or leave a room and send local strokes, clears and image locks.
 * Incoming frames pass through a single-consumer channel into handleServerMessage, which drops
 * echoes and duplicates and republishes what remains on drawingEvents and imageEvents for the
 * canvas. Image bytes travel outside the socket, sent by HTTP PUT to an object store and fetched
 * by GET, with up to three attempts each way. When the socket drops while a room is still pending,
 * reconnects are scheduled with growing delays, and every new connection clears the stroke ledger
 * and sends the handshake again. The ledger maps are shared between the inbox consumer, the send
 * coroutines and disconnect, and they are read and written under strokeLedgerMutex.
 */
package cn.ralbelio.whiteboard.realtime

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.ui.geometry.Offset
import cn.ralbelio.whiteboard.ui.imageeditor.ImageEditorState
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Live collaboration over one WebSocket room.
 *
 * Every frame is a JSON object with a "type":
 * - "open": the handshake each client sends once its socket opens (protocol version, platform,
 *   user id, role, room id);
 * - "initSetup": the answer to a peer's handshake (addressed by "targetUserId"), carrying the
 *   stroke history ([DrawingSyncData] list) and the locked images ("moveModels");
 * - "drawing": one [DrawingSyncData];
 * - "moveModel": a locked image upserted (its bytes are in the object store under
 *   "temp_<imageName>.png") or removed;
 * - "presence": sent by the relay with the room's online count.
 *
 * Created once by the screen that shows the canvas; [release] ends it.
 */
class CollaborationManager(
    context: Context,
) {
    /**
     * The application context outlives the screen context passed in, and it serves content reads,
     * the files directory and URL lookup.
     */
    private val appContext = context.applicationContext
    private val gson = Gson()
    /**
     * Because the scope uses a SupervisorJob, a failing send or upload does not cancel the inbox
     * consumer or its sibling jobs, and only release cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A new random id is made for each manager. It goes in the socket URL and on every outgoing
     * frame, and handleServerMessage compares it against incoming "userId" values to drop echoes
     * of this client's own frames.
     */
    private val userId = UUID.randomUUID().toString()

    /**
     * A read timeout of 0 keeps an idle socket from timing out, while a ping every 20 s lets
     * OkHttp notice a dead connection and report it through onFailure.
     */
    internal val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /**
     * The URL is resolved on first use, which is the first image upload or download.
     */
    internal val objectStoreBaseUrl: String by lazy(CollaborationManagerObjectStoreBaseUrl2(appContext))
    internal val objectStoreAuthKey: String by lazy(CollaborationManagerObjectStoreAuthKey2)

    private val _uiState = MutableStateFlow(CollaborationUiState())
    val uiState: StateFlow<CollaborationUiState> = _uiState.asStateFlow()

    /**
     * Events emitted while no collector is subscribed are dropped. With collectors present, up to
     * 64 events can wait before emit suspends.
     */
    private val _imageEvents = MutableSharedFlow<CollaborationImageEvent>(extraBufferCapacity = 64)
    val imageEvents: SharedFlow<CollaborationImageEvent> = _imageEvents.asSharedFlow()

    /** Remote drawing actions, after the ledger dropped strokes already seen, for the canvas to apply. */
    private val _drawingEvents = MutableSharedFlow<DrawingSyncData>(extraBufferCapacity = 256)
    val drawingEvents: SharedFlow<DrawingSyncData> = _drawingEvents.asSharedFlow()

    /** Every stroke in the room, local and remote, keyed by [signatureKey]. */
    internal val strokeLedgerMutex = Mutex()
    /**
     * Insertion order is kept, so a handshake answer lists strokes in the order this client
     * recorded them.
     */
    internal val strokeLedger = LinkedHashMap<String, StrokePayload>()
    /** Every locked image in the room by id; guarded by [strokeLedgerMutex]. */
    private val moveModels = LinkedHashMap<String, ParsedMoveView>()

    /**
     * This counter is reset to 0 by startSession and by each successful open, and each delayed
     * reconnect increments it to choose the backoff.
     */
    internal var reconnectAttempts: Int = 0
    /**
     * This is the room a reconnect goes back to, and disconnect nulls it, which turns off
     * auto-reconnect.
     */
    internal var pendingRoomId: String? = null
    private var webSocket: WebSocket? = null
    /**
     * This flag is set by disconnect and cleared by startSession, and it separates the user
     * leaving from a socket that dropped.
     */
    private var userDisconnected = false
    private var isReleased = false
    private var reconnectJob: Job? = null
    /**
     * These are the images given to createRoom. The first successful open publishes them and then
     * empties the list, so later reconnects do not upload them again.
     */
    private var pendingInitialImages: List<ImageEditorState> = emptyList()
    /**
     * With unlimited capacity, trySend from OkHttp's thread fails only after release has closed
     * the channel.
     */
    private val inbox = Channel<String>(Channel.UNLIMITED)

    init {
        // One consumer keeps server messages in arrival order.
        scope.launch {
            // The loop ends when release closes the inbox, and runCatching keeps one bad frame or
            // failed handler from stopping the consumer.
            for (text in inbox) {
                runCatching { dispatchServerMessage(text) }
                    .onFailure { Log.w(TAG, "handleServerMessage failed: ${it.message}") }
            }
        }
    }

    /**
     * A locked image as it travels in "moveModel" frames; the bytes are stored under
     * "temp_<imageName>.png".
     */
    data class ParsedMoveView(
        val timestampSeconds: Double,
        val id: String,
        val imageName: String,
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val scale: Float,
        val rotation: Float,
        val flipX: Boolean,
        val aspectRatio: Float,
    )

    /**
     * When the request threw, code is null and body holds the exception message. Otherwise body
     * holds at most the first 240 characters of the response body.
     */
    data class MoveUploadResult(
        val success: Boolean,
        val code: Int? = null,
        val body: String? = null,
    )

    /**
     * The host role is used, and the given images are uploaded once the socket opens.
     */
    fun createRoom(roomId: String, initialImages: List<ImageEditorState>) {
        startSession(roomId, CollabRole.HOST, initialImages)
    }

    /**
     * [token] is an invite code; a token that does not decode is taken as the raw room id.
     */
    fun joinRoom(token: String) {
        // decode yields a Result, so a malformed invite turns into null here instead of throwing.
        val decoded = CollabInviteCodec.decode(token).getOrNull()
        val roomId = decoded?.roomId ?: token.trim()
        // Only an invite that decodes and is not editable yields VIEWER. An editable invite or a
        // raw room id such as "room42" joins as EDITOR.
        val role = if (decoded == null || decoded.isEditable) CollabRole.EDITOR else CollabRole.VIEWER
        startSession(roomId, role, emptyList())
    }

    fun disconnect() {
        // Setting this flag and nulling pendingRoomId make any reconnect that is still waiting
        // give up after its delay, because scheduleReconnectAttempt rechecks canAutoReconnect.
        userDisconnected = true
        pendingRoomId = null
        pendingInitialImages = emptyList()
        reconnectJob?.cancel()
        closeSocket()
        _uiState.value = CollaborationUiState()
        // disconnect is not a suspend function, so the ledgers are emptied in a launched coroutine
        // that takes the mutex.
        scope.launch {
            strokeLedgerMutex.withLock {
                strokeLedger.clear()
                moveModels.clear()
            }
        }
    }

    fun release() {
        disconnect()
        isReleased = true
        // Closing the inbox ends the consumer loop, and after that the listener's trySend calls
        // simply fail.
        inbox.close()
        scope.cancel()
    }

    /** Sends strokes the local user finished drawing. Viewers send nothing. */
    fun onLocalStrokesAdded(strokes: List<LocalStrokeSnapshot>) {
        if (strokes.isEmpty()) return
        // Each snapshot is converted to a payload, and sendDrawing records it in the ledger before
        // it goes out.
        sendDrawing(DrawingAction.ADD_STROKES, strokes.map { it.toPayload() })
    }

    /** Sends a clear of the whole canvas. Viewers send nothing. */
    fun onLocalCanvasCleared() {
        // A clear carries no strokes, and sendDrawing also empties the local ledger for it.
        sendDrawing(DrawingAction.CLEAR_STROKES, emptyList())
    }

    fun onLocalImageLocked(state: ImageEditorState) {
        // The check runs at call time, so a viewer or a client that is not connected publishes
        // nothing.
        if (!canSend()) return
        scope.launch { publishImage(state) }
    }

    fun onLocalImageUnlocked(id: String) {
        if (!canSend()) return
        scope.launch {
            // The image is dropped from moveModels before the remove frame is sent, so later
            // handshake answers no longer offer it.
            strokeLedgerMutex.withLock { moveModels.remove(id) }
            send(
                JsonObject().apply {
                    addProperty("type", TYPE_MOVE_MODEL)
                    addProperty("action", "remove")
                    addProperty("id", id)
                    addProperty("userId", userId)
                },
            )
        }
    }

    /**
     * Handles one server frame. Text that is not valid JSON or not an object is ignored, and
     * frames of unknown type fall through the when with no effect.
     */
    suspend fun handleServerMessage(text: String) {
        val message = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
        val sender = message.get("userId")?.takeIf { it.isJsonPrimitive }?.asString
        // Echoes of this client's frames stop here. A frame with no userId has a null sender and
        // is still handled.
        if (sender == userId) return
        when (message.get("type")?.takeIf { it.isJsonPrimitive }?.asString) {
            TYPE_PRESENCE -> {
                // A missing count is treated as 0 users online.
                val online = message.get("onlineUsers")?.asInt ?: 0
                _uiState.update { it.copy(onlineUsers = online) }
            }

            // The answer is addressed to the sender, which may be null when the frame had no
            // userId.
            TYPE_OPEN -> answerHandshake(sender)

            TYPE_INIT_SETUP -> {
                // Answers go to the whole room; only the client whose handshake they answer takes them.
                val target = message.get("targetUserId")?.takeIf { it.isJsonPrimitive }?.asString
                // A null target counts as addressed to everyone, while a target naming another
                // client is skipped.
                if (target != null && target != userId) return
                val history = message.getAsJsonArray("history")
                    ?.map { gson.fromJson(it, DrawingSyncData::class.java) }
                    .orEmpty()
                // Strokes are replayed before images. Both go through the same dedupe and download
                // paths that live frames use.
                handleInitSetup(history)
                val models = message.getAsJsonArray("moveModels")
                    ?.map { gson.fromJson(it, ParsedMoveView::class.java) }
                    .orEmpty()
                handleMoveModelsInitialization(models)
            }

            TYPE_DRAWING -> {
                // A drawing frame with no "data" field is ignored.
                val data = message.get("data") ?: return
                applyRemoteDrawing(gson.fromJson(data, DrawingSyncData::class.java))
            }

            TYPE_MOVE_MODEL -> {
                // Any action other than "remove", including a missing one, is taken as an upsert.
                if (message.get("action")?.asString == "remove") {
                    val id = message.get("id")?.asString ?: return
                    strokeLedgerMutex.withLock { moveModels.remove(id) }
                    _imageEvents.emit(CollaborationImageEvent.Remove(id))
                } else {
                    val model = message.get("model") ?: return
                    val view = gson.fromJson(model, ParsedMoveView::class.java)
                    // If the download fails after its three tries, the upsert produces no image
                    // event.
                    val state = receiveImage(view) ?: return
                    _imageEvents.emit(CollaborationImageEvent.Upsert(state))
                }
            }

            TYPE_ERROR -> {
                val error = message.get("message")?.asString
                _uiState.update { it.copy(latestError = error) }
            }
        }
    }

    internal fun sendOpenHandshake() {
        // Before any session has set a role, the handshake claims EDITOR.
        val role = _uiState.value.role ?: CollabRole.EDITOR
        send(
            JsonObject().apply {
                addProperty("type", TYPE_OPEN)
                addProperty("protocolVersion", COLLAB_PROTOCOL_VERSION)
                addProperty("platform", COLLAB_PLATFORM)
                addProperty("userId", userId)
                addProperty("role", role.rawValue)
                addProperty("roomId", pendingRoomId)
            },
        )
    }

    /**
     * Auto-reconnect needs a room still pending, no user disconnect and no release.
     */
    internal fun canAutoReconnect(): Boolean = !userDisconnected && !isReleased && pendingRoomId != null

    /**
     * Requiring no current socket keeps a reconnect from opening a second socket beside a live
     * one.
     */
    internal fun canReconnectInCurrentAppState(): Boolean = !isReleased && webSocket == null

    internal fun connect(roomId: String) {
        pendingRoomId = roomId
        _uiState.update {
            it.copy(
                connectionState = CollaborationConnectionState.CONNECTING,
                roomId = roomId,
                isInitializing = true,
                latestError = null,
            )
        }
        // Both ids are form-encoded, so a room "a b" becomes "/rooms/a+b".
        val url = "${CollabDomainResolver.websocketUrl(appContext)}/rooms/" +
            URLEncoder.encode(roomId, "UTF-8") + "?userId=" + URLEncoder.encode(userId, "UTF-8")
        // Request.Builder.url throws on a malformed URL. In that case the state goes to
        // DISCONNECTED with the message, and no socket is opened and no retry is scheduled.
        val request = runCatching { Request.Builder().url(url).build() }.getOrElse { error ->
            _uiState.update {
                it.copy(connectionState = CollaborationConnectionState.DISCONNECTED, latestError = error.message)
            }
            return
        }
        // This socket becomes the current one, and listener callbacks from any other socket are
        // ignored.
        webSocket = httpClient.newWebSocket(request, SocketListener())
    }

    /**
     * The wait grows linearly between HTTP retries, 500 ms after attempt 1 and 1000 ms after
     * attempt 2.
     */
    internal fun retryDelayMillis(attempt: Int): Long = 500L * attempt

    /**
     * The old reconnect job and socket are cleared before the state is reset, so nothing from the
     * previous room can reconnect into it.
     */
    private fun startSession(roomId: String, role: CollabRole, initialImages: List<ImageEditorState>) {
        reconnectJob?.cancel()
        closeSocket()
        userDisconnected = false
        reconnectAttempts = 0
        pendingInitialImages = initialImages
        // The whole state is replaced. A viewer gets only the view-only invite, while other roles
        // get both invites.
        _uiState.value = CollaborationUiState(
            connectionState = CollaborationConnectionState.CONNECTING,
            roomId = roomId,
            role = role,
            inviteEditable = if (role != CollabRole.VIEWER) CollabInviteCodec.encode(roomId, true) else null,
            inviteViewOnly = CollabInviteCodec.encode(roomId, false),
        )
        connect(roomId)
    }

    /**
     * The field is nulled before close, so the resulting onClosed sees a different socket and
     * schedules no reconnect.
     */
    private fun closeSocket() {
        val socket = webSocket
        webSocket = null
        socket?.close(1000, null)
    }

    /**
     * Sending requires a CONNECTED session in a role other than VIEWER.
     */
    private fun canSend(): Boolean =
        _uiState.value.isConnected && _uiState.value.role != CollabRole.VIEWER

    /**
     * The result is false when there is no socket or when OkHttp refuses the message because the
     * socket is closing or its outgoing buffer is full.
     */
    private fun send(message: JsonObject): Boolean = webSocket?.send(gson.toJson(message)) ?: false

    private fun sendDrawing(action: DrawingAction, strokes: List<StrokePayload>) {
        if (!canSend()) return
        // UNDISPATCHED runs the coroutine on the caller's thread up to its first suspension. When
        // the mutex is free, the ledger update and the send therefore happen before this call
        // returns, in call order.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // The send stays inside the lock, so frames leave in the same order as the ledger
            // changes.
            strokeLedgerMutex.withLock {
                when (action) {
                    DrawingAction.CLEAR_STROKES -> strokeLedger.clear()
                    DrawingAction.REMOVE_STROKES -> strokes.forEach { strokeLedger.remove(it.signatureKey()) }
                    else -> strokes.forEach { strokeLedger[it.signatureKey()] = it }
                }
                val data = DrawingSyncData(action, strokes, nowSeconds(), userId)
                send(
                    JsonObject().apply {
                        addProperty("type", TYPE_DRAWING)
                        addProperty("userId", userId)
                        add("data", gson.toJsonTree(data))
                    },
                )
            }
        }
    }

    private suspend fun applyRemoteDrawing(data: DrawingSyncData) {
        val applied = strokeLedgerMutex.withLock {
            when (data.action) {
                // put returns null only for a new key, so strokes already seen are dropped. For
                // example, a history with A and B followed by a frame with A and C emits only C.
                DrawingAction.ADD_STROKES -> data.strokes.filter { strokeLedger.put(it.signatureKey(), it) == null }
                // Only strokes the ledger actually held count as removed.
                DrawingAction.REMOVE_STROKES -> data.strokes.filter { strokeLedger.remove(it.signatureKey()) != null }
                // Moved strokes are always passed on, and each one overwrites its stored version.
                DrawingAction.MOVE_STROKES -> data.strokes.onEach { strokeLedger[it.signatureKey()] = it }
                DrawingAction.CLEAR_STROKES -> {
                    strokeLedger.clear()
                    emptyList()
                }
            }
        }
        // An action that changed nothing is not emitted, while a clear is always forwarded with an
        // empty stroke list.
        if (applied.isEmpty() && data.action != DrawingAction.CLEAR_STROKES) return
        _drawingEvents.emit(data.copy(strokes = applied))
    }

    private suspend fun handleInitSetup(history: List<DrawingSyncData>) {
        // The history is replayed oldest first, so removals and moves land after the adds they
        // refer to.
        history.sortedWith(CollaborationManagerHandleInitSetupSortBy1<DrawingSyncData>())
            .forEach { applyRemoteDrawing(it) }
        // This flag is cleared even when the history is empty.
        _uiState.update { it.copy(isInitializing = false) }
    }

    private suspend fun handleMoveModelsInitialization(models: List<ParsedMoveView>) {
        if (models.isEmpty()) return
        // Images are ordered oldest first, and any that fail to download are left out. Replace is
        // emitted even when every download failed, which leaves an empty list.
        val states = models.sortedWith(CollaborationManagerHandleMoveModelsInitializationSortedBy1<ParsedMoveView>())
            .mapNotNull { receiveImage(it) }
        _imageEvents.emit(CollaborationImageEvent.Replace(states))
    }

    /** Answers a peer's handshake with what this client holds of the room. */
    private suspend fun answerHandshake(targetUserId: String?) {
        // The maps are copied under the lock, and the network send happens after it is released.
        val (strokes, models) = strokeLedgerMutex.withLock {
            strokeLedger.values.toList() to moveModels.values.toList()
        }
        // A client with nothing recorded does not answer, so a joiner gets history only from peers
        // that hold some.
        if (strokes.isEmpty() && models.isEmpty()) return
        val history = if (strokes.isEmpty()) {
            emptyList()
        } else {
            // The whole ledger is sent as one ADD batch stamped with the current time instead of
            // the original actions.
            listOf(DrawingSyncData(DrawingAction.ADD_STROKES, strokes, nowSeconds(), userId))
        }
        send(
            JsonObject().apply {
                addProperty("type", TYPE_INIT_SETUP)
                addProperty("userId", userId)
                addProperty("targetUserId", targetUserId)
                add("history", gson.toJsonTree(history))
                add("moveModels", gson.toJsonTree(models))
            },
        )
    }

    private suspend fun publishImage(state: ImageEditorState) {
        // The read runs on IO. An unreadable URI, a null stream or a read error ends publishing
        // silently.
        val bytes = withContext(Dispatchers.IO) {
            runCatching {
                appContext.contentResolver.openInputStream(state.uri)?.use { it.readBytes() }
            }.getOrNull()
        } ?: return
        // The image id doubles as the object name, so the bytes are stored under "temp_<id>.png".
        val imageName = state.id
        val upload = uploadMoveImageWithRetry(imageName, bytes)
        if (!upload.success) {
            // The error shows the HTTP code, or the exception message when the request threw.
            _uiState.update { it.copy(latestError = "Image upload failed: ${upload.code ?: upload.body}") }
            return
        }
        val view = ParsedMoveView(
            timestampSeconds = nowSeconds(),
            id = state.id,
            imageName = imageName,
            x = state.position.x,
            y = state.position.y,
            width = state.width,
            height = state.height,
            scale = state.scale,
            rotation = state.rotation,
            flipX = state.flipX,
            aspectRatio = state.aspectRatio,
        )
        // The image is recorded only after a successful upload, so handshake answers never point
        // peers at bytes that are missing.
        strokeLedgerMutex.withLock { moveModels[view.id] = view }
        send(
            JsonObject().apply {
                addProperty("type", TYPE_MOVE_MODEL)
                addProperty("action", "upsert")
                addProperty("userId", userId)
                add("model", gson.toJsonTree(view))
            },
        )
    }

    /** Downloads a peer's image into filesDir/collab_images and builds its locked state. */
    private suspend fun receiveImage(view: ParsedMoveView): ImageEditorState? {
        // When the download fails, nothing is written and the image is not recorded.
        val bytes = downloadMoveImageWithRetry(view.imageName) ?: return null
        val file = withContext(Dispatchers.IO) {
            val directory = File(appContext.filesDir, "collab_images").apply { mkdirs() }
            // The file name is the URL-encoded id, so an id containing "/" stays inside
            // collab_images. Receiving the same id again overwrites the earlier file.
            File(directory, "${URLEncoder.encode(view.id, "UTF-8")}.png").apply { writeBytes(bytes) }
        }
        // Recording the image lets this client pass it on in its own handshake answers.
        strokeLedgerMutex.withLock { moveModels[view.id] = view }
        return ImageEditorState(
            id = view.id,
            uri = Uri.fromFile(file),
            position = Offset(view.x, view.y),
            scale = view.scale,
            width = view.width,
            height = view.height,
            rotation = view.rotation,
            flipX = view.flipX,
            aspectRatio = view.aspectRatio,
            isLocked = true,
        )
    }

    private fun nowSeconds(): Double = System.currentTimeMillis() / 1000.0

    private inner class SocketListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Callbacks from a socket that has since been replaced are ignored.
            if (webSocket !== this@CollaborationManager.webSocket) return
            // A successful open restarts the backoff at 1 s for the next drop.
            reconnectAttempts = 0
            _uiState.update {
                it.copy(connectionState = CollaborationConnectionState.CONNECTED, isInitializing = false, latestError = null)
            }
            // The ledger is reset and the handshake sent before the pending images are uploaded,
            // one at a time in list order.
            scope.launch {
                resetLedgerAndSendHandshake()
                val images = pendingInitialImages
                pendingInitialImages = emptyList()
                images.forEach { publishImage(it) }
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (webSocket !== this@CollaborationManager.webSocket) return
            // The frame is queued instead of being handled on OkHttp's thread, and the single
            // consumer keeps the order in which frames arrived.
            inbox.trySend(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Replying with close code 1000 completes the close handshake, which leads to
            // onClosed.
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // A clean close passes no error, so the previous latestError is kept.
            onSocketLost(webSocket, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // A failure without a message is still reported, as "connection failed".
            onSocketLost(webSocket, t.message ?: "connection failed")
        }

        private fun onSocketLost(socket: WebSocket, error: String?) {
            // Sockets that closeSocket or a newer connect already let go are ignored, so they
            // trigger no reconnect.
            if (socket !== this@CollaborationManager.webSocket) return
            this@CollaborationManager.webSocket = null
            _uiState.update {
                it.copy(
                    connectionState = CollaborationConnectionState.DISCONNECTED,
                    onlineUsers = 0,
                    latestError = error ?: it.latestError,
                )
            }
            if (canAutoReconnect()) {
                // The job is stored so that startSession and disconnect can cancel the waiting
                // reconnect.
                reconnectJob = scope.launch { scheduleReconnectAttempt(immediate = false) }
            }
        }
    }

    private companion object {
        const val TAG = "CollaborationManager"
        const val TYPE_OPEN = "open"
        const val TYPE_INIT_SETUP = "initSetup"
        const val TYPE_DRAWING = "drawing"
        const val TYPE_MOVE_MODEL = "moveModel"
        const val TYPE_PRESENCE = "presence"
        const val TYPE_ERROR = "error"
    }
}

/**
 * Sorts oldest timestamp first; equal timestamps compare as equal.
 */
private class CollaborationManagerHandleInitSetupSortBy1<T> : Comparator<DrawingSyncData> {
    override fun compare(a: DrawingSyncData, b: DrawingSyncData): Int {
        return compareValues(a.timestamp, b.timestamp)
    }
}

/**
 * Sorts oldest timestampSeconds first; equal values compare as equal.
 */
private class CollaborationManagerHandleMoveModelsInitializationSortBy1<T> : Comparator<CollaborationManager.ParsedMoveView> {
    override fun compare(a: CollaborationManager.ParsedMoveView, b: CollaborationManager.ParsedMoveView): Int {
        return compareValues(a.timestampSeconds, b.timestampSeconds)
    }
}

/**
 * Sorts oldest timestampSeconds first; equal values compare as equal.
 */
private class CollaborationManagerHandleMoveModelsInitializationSortedBy1<T> : Comparator<CollaborationManager.ParsedMoveView> {
    override fun compare(a: CollaborationManager.ParsedMoveView, b: CollaborationManager.ParsedMoveView): Int {
        return compareValues(a.timestampSeconds, b.timestampSeconds)
    }
}

private object CollaborationManagerObjectStoreAuthKey2 : Function0<String> {
    /**
     * Returns the same constant string on every call.
     */
    override fun invoke(): String{
        return "YOUR_OBJECT_STORE_AUTH_KEY"
    }
}

private class CollaborationManagerObjectStoreBaseUrl2(private val context: Context) : Function0<String> {
    override fun invoke(): String{
        // Trailing slashes are stripped so appending "/key" leaves exactly one separator; "base/"
        // becomes "base".
        return CollabDomainResolver.syncingBaseUrl(context).trimEnd('/')
    }
}

private suspend fun CollaborationManager.dispatchServerMessage(text: String) {
    // Forwards unchanged; all handling lives in handleServerMessage.
    handleServerMessage(text)
}

/**
 * Clearing the ledger first means history from handshake answers is compared against an empty
 * ledger, so after a reconnect it is replayed in full instead of being dropped as duplicates.
 */
private suspend fun CollaborationManager.resetLedgerAndSendHandshake() {
    // Cleared under the mutex, and before the handshake is sent.
    strokeLedgerMutex.withLock {
        strokeLedger.clear()
    }
    sendOpenHandshake()
}

private suspend fun CollaborationManager.scheduleReconnectAttempt(immediate: Boolean) {
    val delayMillis = if (immediate) {
        // Immediate retries skip the backoff and leave reconnectAttempts unchanged.
        250L
    } else {
        // Exponential backoff: 1s, 2s, 4s, ... capped at 20s
        reconnectAttempts += 1
        // Capping at 5 keeps the shift small; attempts 1–5 wait 1, 2, 4, 8, 16s, and 6+ would
        // reach 32s, clamped to 20s.
        val exponent = (reconnectAttempts - 1).coerceIn(0, 5)
        min(1_000L * (1L shl exponent), 20_000L)
    }
    delay(delayMillis)
    // Rechecked after the wait because state may change during it.
    if (!canAutoReconnect() || !canReconnectInCurrentAppState()) {
        return
    }
    // If disconnect nulled the room during the wait, nothing reconnects.
    val roomId = pendingRoomId ?: return
    connect(roomId)
}

/**
 * Puts the bytes under "temp_<name>.png", up to 3 attempts.
 */
private suspend fun CollaborationManager.uploadMoveImageWithRetry(
    imageName: String,
    data: ByteArray,
): CollaborationManager.MoveUploadResult {
    // This key matches the one downloadMoveImageWithRetry reads, so peers find the bytes by image
    // name alone.
    val key = "temp_$imageName.png"
    // Returned as is only if the loop never assigns it.
    var lastResult = CollaborationManager.MoveUploadResult(success = false)
    // A failed attempt is followed by a wait of retryDelayMillis(attempt): 500 ms after the first
    // and 1000 ms after the second.
    for (attempt in 1..3) {
        val request = Request.Builder()
            .url("$objectStoreBaseUrl/$key")
            .addHeader("X-Custom-Auth-Key", objectStoreAuthKey)
            .put(data.toRequestBody())
            .build()
        // A thrown error becomes a failed result carrying its message, so the caller always gets a
        // result.
        lastResult = runCatching {
            httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string()?.take(240)
                if (!response.isSuccessful) {
                    Log.w("CollaborationManager", "uploadMoveImage failed: code=${response.code}, key=$key, body=$body")
                }
                CollaborationManager.MoveUploadResult(
                    success = response.isSuccessful,
                    code = response.code,
                    body = body,
                )
            }
        }.getOrElse { error ->
            CollaborationManager.MoveUploadResult(success = false, body = error.message)
        }
        // The first success ends the loop, and later attempts are not made.
        if (lastResult.success) {
            return lastResult
        }
        // Waits only between attempts, never after the last.
        if (attempt < 3) {
            delay(retryDelayMillis(attempt))
        }
    }
    // After three failures the last attempt's code and body are returned.
    return lastResult
}

/**
 * Fetches the image under the same "temp_<name>.png" key the upload writes, trying up to 3 times;
 * null after the third failure.
 */
private suspend fun CollaborationManager.downloadMoveImageWithRetry(imageName: String): ByteArray? {
    val key = "temp_$imageName.png"
    // The retry schedule matches the upload: at most three GETs, with 500 ms and 1000 ms waits
    // between them.
    for (attempt in 1..3) {
        val request = Request.Builder()
            .url("$objectStoreBaseUrl/$key")
            .addHeader("X-Custom-Auth-Key", objectStoreAuthKey)
            .get()
            .build()
        val result = runCatching {
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w("CollaborationManager", "downloadMoveImage failed: code=${response.code}, key=$key")
                    return@use null
                }
                // A missing body gives null here, which the check below treats as a failure.
                response.body?.bytes()
            }
        }
        // A thrown error, a non-2xx code and a missing body all count as failure and retry.
        if (result.isSuccess && result.getOrNull() != null) {
            return result.getOrNull()
        }
        // Waits only between attempts, never after the last.
        if (attempt < 3) {
            delay(retryDelayMillis(attempt))
        }
    }
    return null
}
