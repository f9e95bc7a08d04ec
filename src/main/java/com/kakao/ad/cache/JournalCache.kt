/*
 * Keeps timestamped string records on disk as an append-only journal and holds the live set in
 * memory, sorted by timestamp. Each append writes an ADDED line, and each removal writes a REMOVED
 * line that counts as redundant. trim drops expired records and then the oldest records until the
 * total size fits. Once redundant lines pile up, the journal is rewritten with only the live
 * records, going through a temp file and a backup. readOldest lends the oldest record not already
 * lent as a Snapshot; the caller then commits it, which releases it and keeps it stored, or
 * removes it.
 */
package com.kakao.ad.cache

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.LinkedList

/**
 * The defaults give 4,194,304 characters of data and 86,400,000 ms (24 hours) of age.
 */
class JournalCache @JvmOverloads constructor(
        directoryPath: String,
        private val maxSize: Long = 4 * 1024 * 1024,
        private val maxAgeMillis: Long = 1000 * 60 * 60 * 24
) {

    /**
     * Equality covers only timestamp and data, so the reading flag does not affect lookups, and
     * two records with the same pair are interchangeable.
     */
    private class JournalEntry(val timestamp: Long, val data: String) {

        /**
         * Counted in characters of data, not encoded bytes.
         */
        val size = data.length.toLong()

        var reading = false
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is JournalEntry) return false
            return !(timestamp != other.timestamp || data != other.data)
        }

        override fun hashCode(): Int {
            var result = (timestamp xor (timestamp ushr 32)).toInt()
            result = 31 * result + data.hashCode()
            return result
        }

        override fun toString(): String {
            return "Entry(timestamp=$timestamp, data=$data)"
        }
    }

    private class SortedEntryList : LinkedList<JournalEntry>() {

        /**
         * Scans from the tail past records with a timestamp greater than or equal to the new one.
         * With [1,3,3], adding 3 stops at index 0 and inserts at 1, ahead of the equal ones.
         * Appends in increasing order stop at once.
         */
        override fun add(element: JournalEntry): Boolean {
            var i = lastIndex
            while (i >= 0 && get(i).timestamp >= element.timestamp) {
                i--
            }
            add(i + 1, element)
            return true
        }
    }

    interface Snapshot {

        val data: String

        @Throws(IOException::class)
        fun commit()

        @Throws(IOException::class)
        fun remove()
    }

    private val directory = File(directoryPath)

    private val journalFile = File(directory, JOURNAL_FILENAME)

    private val journalTempFile = File(directory, JOURNAL_TEMP_FILENAME)

    private val journalBackupFile = File(directory, JOURNAL_BACKUP_FILENAME)

    private var redundantOpCount = 0

    private val entries = SortedEntryList()

    private var journalWriter : BufferedWriter? = null

    private var journalSize = 0L

    init {
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                throw IOException("Failed to create the cache directory [path = $directory]")
            }
        }
        // A backup with no journal means a rewrite stopped after moving the journal aside, so the
        // backup is restored.
        if (journalBackupFile.exists()) {
            if (journalFile.exists()) {
                journalBackupFile.delete()
            } else {
                journalBackupFile.renameTo(journalFile)
            }
        }
        if (journalFile.exists()) {
            try {
                readJournal()
                journalWriter = newJournalWriter(journalFile, append = true)
            } catch (e: IOException) {
                System.err.println("$journalFile is corrupt, removing :: $e")
                // Records parsed before the failure are kept and written into the fresh journal.
                journalSize = entries.map { it.size }.sum()
                journalFile.delete()
                rewriteJournal()
            }
        } else {
            rewriteJournal()
        }
    }

    private fun BufferedWriter.writeLine(line: String): BufferedWriter {
        write(line)
        newLine()
        return this
    }

    private fun newJournalWriter(file: File, append: Boolean) =
            BufferedWriter(OutputStreamWriter(FileOutputStream(file, append), Charsets.UTF_8), 8192)

    private fun File.deleteFileIfExists() {
        if (exists() && !delete()) {
            throw IOException("Failed to delete the file($this)")
        }
    }

    private fun removeEntryAt(index: Int) {
        ensureOpen()
        val entry = entries.removeAt(index)
        journalSize -= entry.size
        ++redundantOpCount
        // Flushed per line so the file reflects every removal immediately.
        journalWriter!!.writeLine("${entry.timestamp} ${entry.data} $OPERATION_REMOVE").flush()
    }

    /**
     * Line format is "<timestamp> <data> <op>". Data runs from the first space to the last one, so
     * it may hold spaces. For "42 a b ADDED", data is "a b" and the last token is 5 characters.
     * Empty data is rejected.
     */
    private fun readJournalLine(line: String) {
        val firstSpace = line.indexOf(' ')
        if (firstSpace == -1) throw IOException("unexpected journal line: $line")
        val key = line.substring(0, firstSpace)
        val timestamp = try {
            key.toLong()
        } catch (e: NumberFormatException) {
            throw IOException("unexpected journal line: $line")
        }
        val dataStart = firstSpace + 1
        val dataEnd = line.lastIndexOf(' ')
        if (dataEnd == -1 || dataStart >= dataEnd) throw IOException("unexpected journal line: $line")
        val data = line.substring(dataStart, dataEnd)
        val lastTokenSize = line.length - (dataEnd + 1)
        if (lastTokenSize == OPERATION_ADD.length && line.endsWith(OPERATION_ADD)) {
            entries.add(JournalEntry(timestamp, data))
        } else if (lastTokenSize == OPERATION_REMOVE.length && line.endsWith(OPERATION_REMOVE)) {
            // Removes the first equal record, matching by timestamp and data.
            entries.remove(JournalEntry(timestamp, data))
        } else {
            throw IOException("unexpected journal line: $line")
        }
    }

    private fun isExpired(timestamp: Long): Boolean {
        val age = System.currentTimeMillis() - timestamp
        // A timestamp in the future, giving a negative age, also counts as expired.
        return 0 > age || maxAgeMillis < age
    }

    private fun readJournal() {
        BufferedReader(InputStreamReader(FileInputStream(journalFile), Charsets.UTF_8), 8192).use {
            // Parse and validate the file header: the magic line followed by a blank line.
            val magic = it.readLine()
            val blank = it.readLine()
            if (JOURNAL_MAGIC != magic || !blank.isBlank()) {
                throw IOException("unexpected journal header: [\"$magic\", \"$blank\"]")
            }
            // Read each entry-change line in the file.
            var lineCount = 0
            it.lineSequence().forEach { line ->
                readJournalLine(line)
                ++lineCount
            }
            entries.forEach { entry ->
                journalSize += entry.size
            }
            // Calculate the number of redundant entries
            redundantOpCount = lineCount - entries.size
        }
        // Remove the leftover temporary journal
        if (journalTempFile.exists()) {
            journalTempFile.delete()
        }
    }

    /**
     * Closing the old writer first stops appends from going into the file being replaced.
     */
    private fun rewriteJournal() {
        // Close the journal writer.
        journalWriter?.close()
        BufferedWriter(OutputStreamWriter(FileOutputStream(journalTempFile), Charsets.UTF_8), 8192).use {
            it.writeLine(JOURNAL_MAGIC)
            it.newLine()
            // Write a line for each entry.
            entries.forEach { entry ->
                it.writeLine("${entry.timestamp} ${entry.data} $OPERATION_ADD")
            }
        }
        // While the journal sits renamed as backup, init can restore it if the process dies before
        // the temp file takes its place.
        if (journalFile.exists()) {
            journalBackupFile.deleteFileIfExists()
            journalFile.renameTo(journalBackupFile)
        }
        journalTempFile.renameTo(journalFile)
        journalBackupFile.deleteFileIfExists()
        journalWriter = newJournalWriter(journalFile, true)
        redundantOpCount = 0
    }

    private fun needsCompaction(): Boolean {
        // Both limits must hold: 1000 redundant lines with 1200 live records does not compact.
        return redundantOpCount >= 1000 && redundantOpCount >= entries.size
    }

    private fun ensureOpen() {
        // require throws IllegalArgumentException when no writer is open.
        require(journalWriter != null) { "Cache is already closed" }
    }

    /**
     * Entries iterate oldest first, so the first record not lent out is returned and marked, and
     * later calls skip it. Returns null if the cache is empty or every record is lent out.
     */
    fun readOldest(): Snapshot? {
        ensureOpen()
        for (entry in entries) {
            if (!entry.reading) {
                entry.reading = true
                return object : Snapshot {

                    override val data = entry.data

                    private fun checkNotClosed() {
                        if (!entry.reading) {
                            throw IllegalStateException("Reader is already closed")
                        }
                    }

                    override fun commit() {
                        ensureOpen()
                        checkNotClosed()
                        entry.reading = false
                    }

                    /**
                     * If trim already dropped this record, indexOf returns -1 and no line is
                     * written.
                     */
                    override fun remove() {
                        ensureOpen()
                        checkNotClosed()
                        val index = entries.indexOf(entry)
                        if (index >= 0) {
                            removeEntryAt(index)
                        }
                        entry.reading = false
                    }
                }
            }
        }
        return null
    }

    @Throws(IOException::class)
    fun append(timestamp: Long, data: String) {
        ensureOpen()
        val entry = JournalEntry(timestamp, data)
        entries.add(entry)
        journalSize += entry.size
        journalWriter!!.writeLine("${entry.timestamp} ${entry.data} $OPERATION_ADD").flush()
    }

    @Throws(IOException::class)
    fun trim() {
        ensureOpen()
        while (entries.isNotEmpty() && entries[0].timestamp.let { timestamp ->
                    isExpired(timestamp)
                }) {
            removeEntryAt(0)
        }
        while (entries.isNotEmpty() && journalSize > maxSize) {
            removeEntryAt(0)
        }
        if (needsCompaction()) {
            rewriteJournal()
        }
    }

    /**
     * Checks the same conditions trim acts on: only the oldest record for expiry, the total size,
     * and compaction.
     */
    fun needsTrim(): Boolean {
        var result = false
        if (entries.isNotEmpty() && (entries[0].timestamp.let { timestamp ->
                    isExpired(timestamp)
                } || journalSize > maxSize)) {
            result = true
        }
        return result || needsCompaction()
    }

    private companion object {

        /**
         * Stored as the last space-separated token of each journal line.
         */
        const val OPERATION_ADD = "ADDED"

        const val OPERATION_REMOVE = "REMOVED"

        const val JOURNAL_FILENAME = "event_journal"

        const val JOURNAL_TEMP_FILENAME = "event_journal.tmp"

        const val JOURNAL_BACKUP_FILENAME = "event_journal.bkp"

        const val JOURNAL_MAGIC = "com.kakao.ad.signature.v1"
    }
}
