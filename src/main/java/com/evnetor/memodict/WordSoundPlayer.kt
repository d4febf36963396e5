/*
 * Queues short sounds and plays them one at a time through a single Android MediaPlayer. The
 * sounds come from a voice library indexed by word id, app raw resources, plain files, or database
 * records. Callers add string commands under `lock`: a kind letter followed by an id, resource
 * name, file name or word. `startNext` pops the head command and sends it to the matching
 * `playNow...` method, and that method builds a fresh player with `createPlayer`, prepares and
 * starts it, and sets `playState`. The completion listener only marks the sound finished, so
 * something must call `startNextIfIdle` or `startNext` again for the queue to advance.
 */
package com.evnetor.memodict

import android.annotation.TargetApi
import android.media.MediaPlayer
import android.util.Log
import app.book.ByteArrayMediaDataSource
import app.book.TextUtils2
import app.book.WordObject
import java.io.FileInputStream
import java.util.Vector

class WordSoundPlayer {
    /**
     * The current player. `createPlayer` replaces it; `releasePlayer`, `releaseAll` and every
     * failure path set it to null.
     */
    var mediaPlayer: MediaPlayer? = null
    private var currentFileName: String? = null
    var pausePosition: Int = 0
    var playIndex: Int = 0
    var repeatCount: Int = 0
    var bufferedOffset: Int = 0
    var completionTime: Long = 0
    private val lock = Any()
    private var logEnabled: Boolean = true
    private var logTag: String = "*** MediaPlayer ***"
    var mediaPlayState: Int = -1
    /**
     * Values set in this class: 0 idle or failed, 1 started, 4 paused, 5 completed, and 6 set by
     * `playNow`. Value 2 is only read; `startNext` treats it like 1, and the log text in
     * `playNowById` calls it stopping.
     */
    var playState: Int = 0
    // Queued commands: 'a'/'e'/'c' + word id, 'r' + resource name, 'f' + file name, 'd' + database word
    var commandQueue: Vector<String> = Vector()
    @JvmField var sourceMode: Int = -1
    var currentWordId: Int = -1
    var lastWordTimes: Int = -1
    var mode: Int = 0
    private var soundClip: FileStore? = null

    @Synchronized
    fun updateVolume() {
        try {
            // A non-zero `WordPageController.columnCount2` gives full volume and zero mutes. With
            // no player, the resulting exception is caught and shown as a message.
            if (WordPageController.columnCount2 != 0) {
                mediaPlayer!!.setVolume(1.0f, 1.0f)
            } else {
                mediaPlayer!!.setVolume(0.0f, 0.0f)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            MemoDict.showMessage(e.toString())
        }
    }

    @Synchronized
    fun startNext() {
        if (this.logEnabled) {
            Log.i(this.logTag, "startNext() playState:" + this.playState)
        }
        var cmd: String? = null
        // The head is read and removed in one block under `lock`, so a concurrent enqueue cannot
        // slip between the read and the removal.
        synchronized(this.lock) {
            if (this.commandQueue.size > 0) {
                cmd = this.commandQueue.elementAt(0)
                this.commandQueue.removeElementAt(0)
            }
        }
        // An empty queue is the only place this method itself returns the state to idle.
        if (cmd == null) {
            this.playState = 0
            return
        }
        // The first character picks the kind and the rest is the payload, as built by `queueWord`,
        // `queueLetterSounds`, `queueDatabaseWord` and `playResource`.
        val action = cmd!![0]
        if (action == 'a' || action == 'e' || action == 'c') {
            val dataStr = cmd!!.substring(1)
            val wordId = dataStr.toInt()
            // The command was already removed from the queue, so while a sound is playing or
            // stopping a word command is discarded, not put back.
            if (this.playState == 1 || this.playState == 2) {
                return
            }
            // With encoding 2, word id 5 maps to id 5 for 'a', 5*2+26=36 for 'e' and 37 for 'c',
            // all with mode -1.
            if (MemoDict.voicePlayer!!.encoding.toInt() == 2) {
                if (action == 'a') {
                    // playNowById synchronizes on this, so the thread waits until startNext
                    // returns; only the caller of startNext avoids blocking.
                    Thread {
                        this.playNowById(wordId, -1)
                    }.start()
                } else if (action == 'e') {
                    Thread {
                        this.playNowById(wordId * 2 + 26, -1)
                    }.start()
                } else {
                    Thread {
                        this.playNowById(wordId * 2 + 26 + 1, -1)
                    }.start()
                }
            } else if (action == 'a') {
                Thread {
                    this.playNowById(wordId, 0)
                }.start()
            } else if (action == 'e') {
                Thread {
                    this.playNowById(wordId + 26, 0)
                }.start()
            } else {
                Thread {
                    this.playNowById(wordId + 26, 1)
                }.start()
            }
        } else if (action == 'r') {
            // Resource, file and database commands run on the calling thread while it still holds
            // this object's lock. Only word commands are handed to a new thread.
            val resName = cmd!!.substring(1)
            this.playNowFromResource(resName)
        } else if (action == 'f') {
            val fileName = cmd!!.substring(1)
            this.playNowFromFile(fileName)
        } else if (action == 'd') {
            val word = cmd!!.substring(1)
            this.playNowFromDatabase(word)
        }
    }

    fun startNextIfIdle() {
        // The check and the call are not done under one lock, so the state can change between
        // them; `startNext` re-checks it only for word commands.
        if (this.playState != 1 && this.playState != 2) {
            this.startNext()
        }
    }

    fun stopPlayWord() {
        if (this.logEnabled) {
            Log.i(this.logTag, "stopPlayWord() p:" + this.mediaPlayer + "  palyState:" + this.playState)
        }
        synchronized(this.lock) {
            // The queue is cleared before the player is released, so a later `startNext` finds
            // nothing left to play.
            this.commandQueue.removeAllElements()
        }
        this.releasePlayer()
        this.playState = 0
    }

    fun releasePlayer() {
        if (this.mediaPlayer == null) {
            return
        }
        try {
            // Stop and release have separate handlers, so release still runs and the field is
            // still cleared when stop throws.
            this.mediaPlayer!!.stop()
        } catch (e: Exception) {
            e.printStackTrace()
            MemoDict.logException("pns", e)
        }
        try {
            this.mediaPlayer!!.release()
        } catch (e: Exception) {
            e.printStackTrace()
            MemoDict.logException("pnr", e)
        }
        this.mediaPlayer = null
    }

    fun queueLetterSounds(wo: WordObject) {
        val b = wo.word
        val size = b.length
        for (i in 0 until size) {
            // For "Cat", 'c', 'a' and 't' give codes 99, 97 and 116. Without a voice library these
            // are queued as "a2", "a0" and "a19". Characters outside a–z are skipped.
            var index = Character.toLowerCase(b[i]).toInt()
            if (index >= 97 && index <= 122) {
                if (MemoDict.hasVoiceLib) {
                    // With a voice library each letter is queued as the database word "?" plus the
                    // letter, so 'c' becomes the command "d?c".
                    this.queueDatabaseWord("?" + index.toChar())
                } else {
                    this.commandQueue.addElement("a" + (index - 97))
                }
            }
        }
    }

    fun queueWord(wo: WordObject, vmode: Int, times: Int) {
        val b = wo.word
        val wordId = wo.index
        if (this.logEnabled) {
            Log.i(this.logTag, "playWord id:" + wordId + " vmode:" + vmode + " times:" + times + " p:" + this.mediaPlayer + "  palyState:" + this.playState)
        }
        // A negative index queues nothing.
        if (wordId < 0) {
            return
        }
        synchronized(this.lock) {
            // Each repeat is its own command, so id 7 with vmode 1 and times 2 queues "e7", "e7".
            // A times value of zero or less queues nothing.
            for (i in 0 until times) {
                when (vmode) {
                    1 -> this.commandQueue.addElement("e$wordId")
                    2 -> this.commandQueue.addElement("c$wordId")
                    else -> this.commandQueue.addElement("a$wordId")
                }
            }
        }
    }

    @Synchronized
    fun resetPlaybackState() {
        this.playIndex = 0
        this.lastWordTimes = -1
        this.currentWordId = -1
    }

    @Synchronized
    fun clearSoundClip() {
        if (logEnabled) {
            Log.i(logTag, "clearSound p:" + mediaPlayer + " playState:" + playState + " mediaPlayState:" + mediaPlayState)
        }
        if (this.soundClip != null) {
            try {
                // Closes the clip's streams but leaves the field set. Any failure is shown as a
                // message and swallowed.
                this.soundClip!!.closeStreams()
            } catch (e: Exception) {
                e.printStackTrace()
                MemoDict.showMessage(e.toString())
            }
        }
    }

    @Synchronized
    fun releaseAll() {
        if (this.mediaPlayer != null) {
            try {
                // Release happens without a stop first. The field and `playState` are cleared only
                // if release succeeds. `clearSoundClip` always runs after, and it can re-enter
                // this object's lock because the lock is already held.
                this.mediaPlayer!!.release()
                this.mediaPlayer = null
                this.playState = 0
            } catch (e: Exception) {
                e.printStackTrace()
                MemoDict.showMessage(e.toString())
            }
        }
        this.clearSoundClip()
    }

    @Synchronized
    fun duration(): Int {
        try {
            // Returns 0 both when there is no player and when the query throws, so 0 cannot be
            // told apart from a real zero length.
            return if (this.mediaPlayer != null) this.mediaPlayer!!.duration else 0
        } catch (e: Exception) {
            e.printStackTrace()
            return 0
        }
    }

    @Synchronized
    fun getDurationText(): String {
        return if (this.mediaPlayer == null) {
            ""
        } else try {
            TextUtils2.formatTime(this.duration())
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    @Synchronized
    fun getCurrentPosition(): Int {
        return try {
            if (this.mediaPlayer != null) this.mediaPlayer!!.currentPosition else 0
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }

    fun createPlayer() {
        if (this.logEnabled) {
            Log.i(this.logTag, "newPlayer p:" + this.mediaPlayer + " playState:" + this.playState)
        }
        // Releasing the old player first keeps at most one native player alive per instance. Every
        // caller gets an unprepared player with no data source and no listener.
        this.mediaPlayer?.release()
        this.mediaPlayer = MediaPlayer()
    }

    @Synchronized
    fun pausePlayback() {
        if (this.logEnabled) {
            Log.i(this.logTag, "pauseSound p:" + this.mediaPlayer + " playState:" + this.playState + " mediaPlayState:" + this.mediaPlayState)
        }
        if (this.mediaPlayer != null) {
            try {
                // `getCurrentPosition` already turns failures into 0, so this handler covers
                // little. The saved position is not read by `resumePlayback`.
                this.pausePosition = this.getCurrentPosition()
            } catch (e: Exception) {
                e.printStackTrace()
                MemoDict.showMessage(e.toString())
            }
            try {
                this.mediaPlayer!!.pause()
            } catch (e: Exception) {
                e.printStackTrace()
                MemoDict.showMessage(e.toString())
            }
        }
        // The state becomes 4 even when there is no player.
        this.playState = 4
    }

    fun queueDatabaseWord(word: String) {
        if (this.logEnabled) {
            Log.i(this.logTag, "playDB fileName:" + word + " p:" + this.mediaPlayer + "  palyState:" + this.playState)
        }
        synchronized(this.lock) {
            this.commandQueue.addElement("d$word")
        }
    }

    @Synchronized
    fun playFile(fileName: String, offset: Int): Int {
        if (this.logEnabled) {
            Log.i(this.logTag, "playFile:$fileName $offset")
        }
        // The name is recorded before loading, so it stays set even when loading fails.
        this.currentFileName = fileName
        try {
            this.createPlayer()
            this.mediaPlayer!!.setDataSource(fileName)
        } catch (e: Exception) {
            e.printStackTrace()
            MemoDict.showMessage(e.toString())
            // Returns -2 when setting the source or preparing fails. Otherwise it returns 0, even
            // if start throws, and `playState` is never changed here.
            return -2
        }
        try {
            this.mediaPlayer!!.prepare()
        } catch (e: Exception) {
            e.printStackTrace()
            MemoDict.showMessage(e.toString())
            return -2
        }
        this.updateVolume()
        try {
            this.setCompletionListener(this.mediaPlayer!!)
        } catch (e: Exception) {
            e.printStackTrace()
            MemoDict.showMessage(e.toString())
        }
        // A negative offset skips the seek and plays from the start.
        if (offset >= 0) {
            this.seekTo(offset)
        }
        try {
            this.mediaPlayer!!.start()
        } catch (e: Exception) {
            e.printStackTrace()
            MemoDict.showMessage(e.toString())
        }
        return 0
    }

    @Synchronized
    fun playNow() {
        if (this.logEnabled) {
            Log.i(this.logTag, "playNow() p:" + this.mediaPlayer + "  palyState:" + this.playState)
        }
        // playState 6 is neither 1 nor 2, so startNext plays the head command instead of dropping
        // it.
        this.releasePlayer()
        this.playState = 6
        this.startNext()
    }

    /**
     * Setting a MediaDataSource as the player's source needs API 23.
     */
    @TargetApi(23)
    fun playNowFromDatabase(word: String) {
        if (this.logEnabled) {
            Log.i(this.logTag, "playNowDB word:" + word + " p:" + this.mediaPlayer + "  palyState:" + this.playState)
        }
        // With no voice data the method returns without touching `playState`, and the queue does
        // not advance.
        val voiceData = MemoDict.controller.loadVoiceData(word) ?: return
        try {
            val dataSource = ByteArrayMediaDataSource(voiceData)
            this.createPlayer()
            this.mediaPlayer!!.setDataSource(dataSource)
            if (this.mediaPlayer != null) {
                this.updateVolume()
                try {
                    // A prepare failure is only printed, and the code goes on to start. Any
                    // exception that does escape reaches the outer handler, which releases the
                    // player and sets the state to 0.
                    this.mediaPlayer!!.prepare()
                } catch (ex11: Exception) {
                    ex11.printStackTrace()
                }
                this.setCompletionListener(this.mediaPlayer!!)
                this.mediaPlayer!!.start()
                this.playState = 1
            } else {
                this.playState = 0
            }
        } catch (e: Exception) {
            e.printStackTrace()
            MemoDict.logException("pr", e)
            if (this.mediaPlayer != null) {
                this.mediaPlayer!!.release()
            }
            this.mediaPlayer = null
            this.playState = 0
        }
    }

    fun playNowFromFile(fileName: String) {
        if (this.logEnabled) {
            Log.i(this.logTag, "playNowFile fileName:" + fileName + " p:" + this.mediaPlayer + "  palyState:" + this.playState)
        }
        try {
            this.createPlayer()
            this.mediaPlayer!!.setDataSource(fileName)
            if (this.mediaPlayer != null) {
                this.updateVolume()
                try {
                    this.mediaPlayer!!.prepare()
                } catch (ex11: Exception) {
                    ex11.printStackTrace()
                }
                this.setCompletionListener(this.mediaPlayer!!)
                this.mediaPlayer!!.start()
                this.playState = 1
            } else {
                this.playState = 0
            }
        } catch (e: Exception) {
            e.printStackTrace()
            MemoDict.logException("pr", e)
            if (this.mediaPlayer != null) {
                this.mediaPlayer!!.release()
            }
            this.mediaPlayer = null
            this.playState = 0
        }
    }

    @Synchronized
    fun playNowById(id: Int, mode: Int) {
        if (this.logEnabled) {
            Log.i(this.logTag, " playNowId id:" + id + " m:" + mode + " p:" + this.mediaPlayer + "  palyState:" + this.playState)
        }
        try {
            // The voice library is opened on first use from `MemoDict.voiceLibPath`. With no path
            // configured, nothing plays and the state is 0.
            if (MemoDict.voicePlayer == null) {
                val av = MemoDict.voiceLibPath
                if (av == null) {
                    this.playState = 0
                    return
                }
                MemoDict.voicePlayer = DictFileReader(av)
                val err = MemoDict.voicePlayer!!.load(true)
                if (err != null) {
                    MemoDict.showMessage(err)
                    // The reader is dropped when loading reports an error, so the next call tries
                    // to open it again.
                    MemoDict.voicePlayer = null
                    this.playState = 0
                    return
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            MemoDict.logException("pio", e)
            this.playState = 0
            return
        }
        val ao: Array<Any>
        val fileName: String
        val offset: Int
        val size: Int
        try {
            // `locate` gives an array of file name, byte offset and byte length. The sound is that
            // slice of the file, so offset 1000 with size 500 plays bytes 1000 through 1499.
            ao = MemoDict.voicePlayer!!.locate(id, mode)
            fileName = ao[0] as String
            offset = (ao[1] as Int).toInt()
            size = (ao[2] as Int).toInt()
            // A zero-length entry is skipped by calling `startNext` again, which re-enters this
            // object's lock, to play the next queued command.
            if (size == 0) {
                this.playState = 0
                this.startNext()
                return
            }
        } catch (e: Exception) {
            e.printStackTrace()
            MemoDict.logException("pir", e)
            this.playState = 0
            return
        }
        try {
            // The stopping check comes after the lookup, and it returns without changing the state
            // or releasing any player.
            if (playState == 2) {
                Log.i(logTag, "playState==PlayState.stopping \$\$\$\$\$\$\$\$\$\$\$\$\$")
                return
            }
            try {
                // `use` closes the stream once the descriptor slice has been handed to the player.
                // That call is expected to have finished with the descriptor before returning.
                FileInputStream(fileName).use { fis ->
                    this.createPlayer()
                    this.mediaPlayer!!.setDataSource(fis.fd, offset.toLong(), size.toLong())
                }
            } catch (e: Exception) {
                e.printStackTrace()
                this.mediaPlayer?.release()
                this.mediaPlayer = null
                this.playState = 0
                MemoDict.logException("!pc", e)
                return
            }
            // Prepare, volume, listener and start each have their own handler. Each handler
            // releases the player, sets the state to 0 and logs a different code, so a log entry
            // shows which stage failed.
            try {
                if (this.mediaPlayer != null) {
                    this.mediaPlayer!!.prepare()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                if (this.mediaPlayer != null) {
                    this.mediaPlayer!!.release()
                    this.mediaPlayer = null
                }
                this.playState = 0
                MemoDict.logException("!pp", e)
                return
            }
            try {
                if (this.mediaPlayer != null) {
                    this.updateVolume()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                if (this.mediaPlayer != null) {
                    this.mediaPlayer!!.release()
                    this.mediaPlayer = null
                }
                this.playState = 0
                MemoDict.logException("!pv", e)
                return
            }
            try {
                if (this.mediaPlayer != null) {
                    this.setCompletionListener(this.mediaPlayer!!)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                if (this.mediaPlayer != null) {
                    this.mediaPlayer!!.release()
                    this.mediaPlayer = null
                }
                this.playState = 0
                MemoDict.logException("!pa", e)
                return
            }
            try {
                if (this.mediaPlayer != null) {
                    // The state is set before start, so a failing start is caught below and the
                    // state goes back to 0.
                    this.playState = 1
                    this.mediaPlayer!!.start()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                if (this.mediaPlayer != null) {
                    this.mediaPlayer!!.release()
                    this.mediaPlayer = null
                }
                this.playState = 0
                MemoDict.logException("!ps", e)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            this.playState = 0
            MemoDict.logException("!pi", e)
        }
    }

    fun playNowFromResource(resFileName: String) {
        if (this.logEnabled) {
            Log.i(this.logTag, "playNowRes resFileName:" + resFileName + " p:" + this.mediaPlayer + "  palyState:" + this.playState)
        }
        // Only a dot after the first character strips an extension: "beep.mp3" becomes "beep", but
        // ".mp3" is kept whole.
        var pos = resFileName.indexOf('.')
        val name: String
        if (pos > 0) {
            name = resFileName.substring(0, pos)
        } else {
            name = resFileName
        }
        var s = MemoDict.activity.packageName
        s = s + ":"
        s = s + name
        // The lookup string is the package name, a colon and the bare name. `getIdentifier`
        // returns 0 when no such resource is found.
        pos = MemoDict.activity.resources.getIdentifier(s, null, null)
        try {
            // `MediaPlayer.create` returns an already prepared player, or null on failure, which
            // leaves the state at 0. `createPlayer` is not used here, so only callers that release
            // first, such as `playResource` through `playNow`, replace the old player cleanly.
            this.mediaPlayer = MediaPlayer.create(MemoDict.activity, pos.toInt())
            if (this.mediaPlayer != null) {
                this.updateVolume()
                this.setCompletionListener(this.mediaPlayer!!)
                this.mediaPlayer!!.start()
                this.playState = 1
            } else {
                this.playState = 0
            }
        } catch (e: Exception) {
            e.printStackTrace()
            MemoDict.logException("pr", e)
            if (this.mediaPlayer != null) {
                this.mediaPlayer!!.release()
            }
            this.mediaPlayer = null
            this.playState = 0
        }
    }

    fun playResource(fileName: String) {
        if (this.logEnabled) {
            Log.i(this.logTag, "playResource fileName:" + fileName + " p:" + this.mediaPlayer + "  palyState:" + this.playState)
        }
        synchronized(this.lock) {
            // Clearing first makes the resource the only queued sound; playNow then stops
            // whatever is playing and starts it.
            this.commandQueue.removeAllElements()
            this.commandQueue.addElement("r$fileName")
        }
        this.playNow()
    }

    fun resumePlayback() {
        if (logEnabled) {
            Log.i(logTag, "playSound p:" + mediaPlayer + " playState:" + playState + " mediaPlayState:" + mediaPlayState)
        }
        try {
            // Continues the current player from where it paused. `playState` keeps its value, so
            // after a pause it stays 4.
            if (mediaPlayer != null) mediaPlayer!!.start()
        } catch (e: Exception) {
            e.printStackTrace()
            MemoDict.showMessage(e.toString())
        }
    }

    fun isLogEnabled(): Boolean {
        return this.logEnabled
    }

    fun getLogTag(): String {
        return this.logTag
    }

    fun getCurrentFileName(): String? {
        return this.currentFileName
    }

    @Synchronized
    fun setSourceMode(g: Int) {
        this.sourceMode = g
    }

    @Synchronized
    fun seekTo(offset: Int) {
        try {
            // With no player the null check throws; the error is caught and shown as "[stl]".
            this.mediaPlayer!!.seekTo(offset)
        } catch (e: Exception) {
            e.printStackTrace()
            MemoDict.showMessage("[stl]")
        }
    }

    fun setCompletionListener(player: MediaPlayer) {
        // Every player shares one listener instance, and that listener only updates this object's
        // fields.
        player.setOnCompletionListener(this.completionListener)
    }

    private val completionListener: MediaPlayer.OnCompletionListener = object : MediaPlayer.OnCompletionListener {
        override fun onCompletion(mp: MediaPlayer) {
            if (this@WordSoundPlayer.isLogEnabled()) {
                Log.i(this@WordSoundPlayer.getLogTag(), "onCompletion")
            }
            // Completion only marks state 5 and records the time; advancing the queue is left to a
            // caller of startNextIfIdle or startNext.
            completionTime = System.currentTimeMillis()
            playState = 5
        }
    }
}
