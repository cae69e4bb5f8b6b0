/*
 * Turns a stream of text fragments containing HTML, markdown links and emojis into plain sentences
 * and hands them one at a time to a delegate. append cleans each fragment and adds it to
 * accumulatedText. It tells the delegate once about the first text, then restarts a 100 ms
 * debounce on the main dispatcher. When the debounce fires, processBufferedText joins the
 * held-back unfinishedLine with the new text, splits it into lines and sentences, and emits the
 * complete ones. A short trailing fragment is kept back for the next pass. flushFinalChunk
 * processes everything left with flushing set, then calls reset.
 */
package com.obletor.chat.VoiceEngine

import com.obletor.chat.utils.logger.NCWLogEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The delegate may be null, in which case text is still buffered but no callbacks fire;
 * endPatterns, when given, replaces the default end marks entirely rather than adding to them.
 */
class NCWSpeechTextBuffer(
    private val delegate: NCWSpeechTextBufferDelegate?,
    endPatterns: List<String>? = null,
) {
    private val TAG = "NCWSpeechTextBuffer"
    /**
     * Cleaned text appended since the last processing pass; it is emptied at the end of every
     * pass.
     */
    private var accumulatedText = ""
    /**
     * Only the immediately preceding sentence is remembered, so a repeat is skipped only when it
     * directly follows itself.
     */
    private var lastEmittedSentence: String? = null
    /**
     * Keeps onInitialTextReceived to a single call until reset or clear sets this back to false.
     */
    private var hasEmittedInitialText = false
    /**
     * Trailing fragment held back by the previous pass and put in front of the next pass's text.
     */
    private var unfinishedLine: String = ""

    /**
     * SupervisorJob keeps the scope usable after a debounce job is cancelled; each job runs on
     * Dispatchers.Main.
     */
    private val bufferScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var debounceJob: Job? = null

    /**
     * A mark must be followed by whitespace or the end of the text, so "." cannot match the first
     * dot of "...", and the longer entry is still reached although it comes later in the list.
     */
    private val defaultEndPatterns = listOf(".", "!", "?", "...", "。", "！", "？")
    private val sentenceEndPatterns = endPatterns ?: defaultEndPatterns

    /**
     * Only length can fail validation (over 10000 characters); unequal counts of '<' and '>' are
     * logged but the text is still accepted.
     */
    private fun validateInputText(text: String): Boolean {
        if (text.length > 10000) {
            NCWLogEngine.logDebugContext("Input text too long: ${text.length} characters", tag = TAG)
            return false
        }

        var htmlOpenCount = 0
        var htmlCloseCount = 0

        for (i in text.indices) {
            if (text[i] == '<') htmlOpenCount++
        }

        for (i in text.indices) {
            if (text[i] == '>') htmlCloseCount++
        }

        if (htmlOpenCount != htmlCloseCount && htmlOpenCount > 0) {
            NCWLogEngine.logDebugContext("Potentially malformed HTML detected", tag = TAG)
        }

        return true
    }

    private fun cleanText(text: String): String {
        // Source-number anchors are removed together with their inner text, before the general
        // anchor rule below keeps link text.
        val afterStripMeta = text.replace(Regex("""<a[^>]*class=["']?source-link-number["']?[^>]*>.*?</a>"""), "")

        // <br> variants become newlines, so they later act as line breaks in processBufferedText.
        val decodedHtml = afterStripMeta
            .replace(Regex("""(?i)<br\s*/?>"""), "\n")
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&apos;", "'")

        // (?is) makes the match case-insensitive and lets anchor content span lines; each anchor
        // becomes its trimmed inner text.
        val htmlLinksAsText = decodedHtml
            .replace(Regex("""(?is)<a\b[^>]*?href\s*=\s*["']([^"']*)["'][^>]*>(.*?)</a>"""),
                { match -> match.groupValues[2].trim() })
        val markdownLinksAsText = htmlLinksAsText
            .replace(Regex("""!?\[([^\]]*)]\(([^)]*)\)"""),
                { match -> match.groupValues[1].trim() })

        val strippedText = markdownLinksAsText.replace(Regex("""<[^>]+>"""), "")
        // Pictographs are removed first, then backslashes and pipes.
        val withoutEmojis = removeProblematicEmojis(strippedText)
            .replace("\\", "")
            .replace("|", "")
        val normalizedText = normalizeTextForTTS(withoutEmojis)

        // Drops list bullets and numbering at the start of a line: "- item", "2) item" and "3.
        // item" all become "item".
        val withoutListMarkers = normalizedText.replace(Regex("""(?m)^[ \t]*(?:[-+•]|\d+[.)])[ \t]+"""), "")
        val spacedText = withoutListMarkers.replace(Regex("""[ \t]+"""), " ")
        // The \s* after the newline also swallows following blank lines, so runs of newlines
        // collapse into one.
        val newlinedText = spacedText.replace(Regex("""[ \t]*\n\s*"""), "\n")
        val finalText = newlinedText.trim()

        NCWLogEngine.logDebugContext("Cleaned input: \"$finalText\"", tag = TAG)
        return finalText
    }

    private fun removeProblematicEmojis(text: String): String {
        // The last step removes the variation selector, zero-width joiner and keycap mark that can
        // remain once the pictographs around them are gone.
        val firstStripped = text.replace(Regex("""[\x{1F000}-\x{1FAFF}]"""), "")
        val secondStripped = firstStripped.replace(Regex("""[\x{2600}-\x{27BF}\x{2B00}-\x{2BFF}]"""), "")
        return secondStripped.replace(Regex("""[\x{FE0F}\x{200D}\x{20E3}]"""), "")
    }

    private fun isBlankText(text: String): Boolean {
        // Character.isDefined is false for unassigned code points, so text made only of those and
        // whitespace also counts as blank.
        return text.isBlank() || text.all { it.isWhitespace() || !Character.isDefined(it) }
    }

    private fun normalizeTextForTTS(text: String): String {
        // Repeated marks collapse: "???" gives "?", "!!!" gives "!", "....." and "…" give "...".
        val withQuestionMarks = text.replace(Regex("""\?{2,}"""), "?")
        val withExclamations = withQuestionMarks.replace(Regex("""!{2,}"""), "!")
        val withEllipses = withExclamations.replace(Regex("""\.{4,}|…"""), "...")
        // The lookarounds match exactly two dots, so "a..b" becomes "a.b" while "..." is left
        // alone.
        val replaceDoubleDots = withEllipses.replace(Regex("""(?<!\.)\.{2}(?!\.)"""), ".")
        val withoutHashes = replaceDoubleDots.replace("#", " ")
        // Strips emphasis markers: "**bold**" gives "bold" and "__x__" gives "x", but the
        // underscore in "snake_case" stays because it sits between word characters.
        val strippedText = withoutHashes.replace(Regex("""\*+|~~|`+|\b_{1,2}|_{1,2}\b"""), "")
        val insertUrlSpacing = strippedText.replace(Regex("\\b(http|https|ftp)://"), "$1:// ")
        val spacedText = insertUrlSpacing.replace(Regex("""[ \t]{2,}"""), " ")
        val newlinedText = spacedText.replace(Regex("""[ \t]+\n"""), "\n")
        return newlinedText.replace(Regex("""\n{3,}"""), "\n\n")
    }

    private fun processBufferedText(flushing: Boolean) {
        val combined = unfinishedLine + accumulatedText
        NCWLogEngine.logDebugContext("processBufferedText(flushing=$flushing), combined=\"$combined\"", tag = TAG)

        if (combined.isEmpty()) {
            NCWLogEngine.logDebugContext("Combined text empty. Nothing to emit.", tag = TAG)
            return
        }

        val sentencesToEmit = mutableListOf<String>()
        var newUnfinished = ""

        // Blank lines are dropped here, so lineIndex and isLastLine count only lines with content.
        val rawLines = combined.split(*charArrayOf('\n')).filter { it.trim().isNotEmpty() }
        NCWLogEngine.logDebugContext("Split into ${rawLines.size} lines", tag = TAG)

        for ((lineIndex, rawLine) in rawLines.withIndex()) {
            val trimmedLine = rawLine.trim()
            if (trimmedLine.isEmpty()) continue

            val isLastLine = (lineIndex == rawLines.lastIndex)

            // A line of at most 10 characters with no . ! or ? is not tokenized; when not
            // flushing, "Hello" as the last line is held back in newUnfinished.
            val shouldTokenize =
                flushing || trimmedLine.length > 10 || containsSentenceEndingPunctuation(trimmedLine)

            if (!shouldTokenize) {
                if (isLastLine && !flushing) {
                    newUnfinished = trimmedLine
                } else {
                    sentencesToEmit.add(trimmedLine)
                }
                continue
            }

            val sentencesInLine = tokenizeIntoSentences(trimmedLine)
            NCWLogEngine.logDebugContext("Line $lineIndex tokenized into ${sentencesInLine.size} sentences", tag = TAG)

            for ((sentIndex, sentence) in sentencesInLine.withIndex()) {
                val t = sentence.trim()
                if (t.isEmpty()) continue

                // True only for the final sentence of the final line, the only candidate to be
                // held back.
                val isLastSentence = isLastLine && (sentIndex == sentencesInLine.lastIndex)

                // Only ASCII . ! ? count here, so a sentence ending in "。" is not treated as clean
                // and goes through the held-back rule below.
                val endsClean = t.lastOrNull()?.let { lastChar ->
                    lastChar in ".!?"
                } ?: false

                if (endsClean) {
                    sentencesToEmit.add(t)
                    continue
                }

                // Example: "and then we" (11 characters) as the last sentence is held back while
                // not flushing, but a piece of 50 or more characters is emitted anyway.
                if (isLastSentence) {
                    if (flushing || t.length >= 50) {
                        sentencesToEmit.add(t)
                    } else {
                        newUnfinished = t
                    }
                } else {
                    sentencesToEmit.add(t)
                }
            }
        }

        sentencesToEmit.forEachIndexed { index, sentence ->
            val isFinalFlag = flushing && (index == sentencesToEmit.lastIndex && newUnfinished.isEmpty())
            NCWLogEngine.logDebugContext("Emitting sentence ${index + 1}/${sentencesToEmit.size}: \"$sentence\"", tag = TAG)
            emitSentenceIfNeeded(sentence, isFinal = isFinalFlag)
        }

        // The old unfinishedLine was already part of combined, so replacing it here does not lose
        // or duplicate text.
        unfinishedLine = newUnfinished
        accumulatedText = ""

        if (flushing && unfinishedLine.isNotBlank()) {
            NCWLogEngine.logDebugContext("Flushing final leftover: \"$unfinishedLine\"", tag = TAG)
            emitSentenceIfNeeded(unfinishedLine, isFinal = true)
            unfinishedLine = ""
        }
    }

    private fun containsSentenceEndingPunctuation(text: String): Boolean {
        return text.any { it in ".!?" }
    }

    private fun tokenizeIntoSentences(text: String): List<String> {
        return splitIntoSentences(text)
    }

    /**
     * Repeats are checked before the delegate is called, and lastEmittedSentence is updated only
     * after a call.
     */
    private fun emitSentenceIfNeeded(sentence: String, isFinal: Boolean) {
        if (sentence == lastEmittedSentence) {
            NCWLogEngine.logDebugContext("Skipping duplicate sentence: \"$sentence\"", tag = TAG)
            return
        }
        NCWLogEngine.logDebugContext("Emitting: \"$sentence\", isFinal=$isFinal", tag = TAG)
        delegate?.onTextProduced(this, sentence, isFinal)
        lastEmittedSentence = sentence
    }

    /**
     * Scans character by character. For example, "Visit a.com now. Then stop" gives "Visit a.com
     * now." and then "Then stop"; the dot in "a.com" is not followed by whitespace, so it matches
     * no pattern.
     */
    private fun splitIntoSentences(text: String): List<String> {

        val sentences = mutableListOf<String>()
        val currentSentence = StringBuilder()

        var i = 0
        while (i < text.length) {
            val char = text[i]
            currentSentence.append(char)

            // An end pattern counts only when it is followed by whitespace or the end of the text
            val endPattern = sentenceEndPatterns.firstOrNull { pattern ->
                text.substring(i).startsWith(pattern) &&
                        (i + pattern.length >= text.length || text[i + pattern.length].isWhitespace())
            }

            if (endPattern != null) {
                if (isLikelySentenceEnd(text, i)) {
                    sentences.add(currentSentence.toString().trim())
                    currentSentence.clear()

                    // Handle multi-character sentence markers: skip the rest of the one matched above
                    if (endPattern.length > 1) {
                        // Moves past the rest of the matched marker, so after "..." the scan
                        // resumes behind the third dot.
                        i += endPattern.length - 1
                    }
                }
            } else {
                val shouldBreak = when {
                    // A comma followed by whitespace splits long clauses once the current piece,
                    // comma included, is longer than 20 characters; the comma stays on the earlier
                    // piece.
                    char == ',' ->
                        i + 1 < text.length &&
                                text[i + 1].isWhitespace() &&
                                currentSentence.length > 20

                    char == '\n' ->
                        currentSentence.toString().trim().isNotEmpty()

                    else -> false
                }
                if (shouldBreak) {
                    sentences.add(currentSentence.toString().trim())
                    currentSentence.clear()
                }
            }

            i++
        }

        if (currentSentence.isNotEmpty()) {
            sentences.add(currentSentence.toString().trim())
        }

        // Pieces made only of whitespace become empty after trimming and are dropped here.
        return sentences.filter { it.isNotEmpty() }
    }

    /**
     * Helper method to determine if punctuation indicates a sentence end
     * considering context
     */
    private fun isLikelySentenceEnd(
        text: String,
        punctIndex: Int,
    ): Boolean {
        // Check to avoid breaking URLs
        if (isInUrl(text, punctIndex)) {
            return false
        }

        // Check for decimal numbers
        if (isInDecimal(text, punctIndex)) {
            return false
        }

        // Check what follows (space + capital letter is often sentence start)
        val nextChar = if (punctIndex + 1 < text.length) text[punctIndex + 1] else null
        // nextChar is whitespace or null here because a matched mark must be followed by one of
        // those, so thirdChar is the first character of the next word.
        val thirdChar = if (punctIndex + 2 < text.length && nextChar?.isWhitespace() == true) text[punctIndex + 2] else null

        // If followed by lowercase, less likely to be sentence end
        val hasLowercaseAfter = thirdChar != null && thirdChar.isLetter() && thirdChar.toString().lowercase() != thirdChar.toString().uppercase() && thirdChar.isLowerCase()

        // For example, "etc. and more" is not split at the dot because 'a' is lowercase, while
        // "done. Then" is split.
        return !hasLowercaseAfter
    }

    /**
     * Check if a dot is part of a URL
     */
    private fun isInUrl(text: String, dotIndex: Int): Boolean {
        // Check both directions for URL patterns
        val start = maxOf(0, dotIndex - 20)
        val end = minOf(text.length, dotIndex + 20)
        val surroundingText = text.substring(start, end).lowercase()

        // Common URL pattern parts
        val urlPatterns = listOf(
            "http://", "https://", "ftp://", "www\\."
        )

        return urlPatterns.any { pattern ->
            surroundingText.contains(Regex(pattern))
        }
    }

    /**
     * Check if a dot is part of a decimal number
     */
    private fun isInDecimal(text: String, dotIndex: Int): Boolean {
        // Check if there are numbers on both sides
        val prevChar = if (dotIndex > 0) text[dotIndex - 1] else ' '
        val nextChar = if (dotIndex + 1 < text.length) text[dotIndex + 1] else ' '

        return prevChar.isDigit() && nextChar.isDigit()
    }

    /**
     * Called for each incoming fragment; cleaning happens per fragment, so markup split across two
     * calls is not matched as one piece.
     */
    fun append(newText: String) {
        NCWLogEngine.logDebugContext("append() called with: \"$newText\"", tag = TAG)

        if (!validateInputText(newText)) {
            NCWLogEngine.logDebugContext("Input validation failed. Skipping.", tag = TAG)
            return
        }

        val cleanedInput = cleanText(newText)
        if (isBlankText(cleanedInput)) {
            NCWLogEngine.logDebugContext("Skipping blank input after cleaning.", tag = TAG)
            return
        }

        // Add a space separator if needed
        if ((accumulatedText.isNotEmpty() || unfinishedLine.isNotEmpty()) &&
            !accumulatedText.endsWith(" ") &&
            !cleanedInput.startsWith(" ")
        ) {
            accumulatedText += " "
        }

        accumulatedText += cleanedInput
        NCWLogEngine.logDebugContext("Accumulated text: \"$accumulatedText\"", tag = TAG)

        if (!hasEmittedInitialText && accumulatedText.isNotBlank()) {
            hasEmittedInitialText = true
            NCWLogEngine.logDebugContext("Initial text emitted: \"$accumulatedText\"", tag = TAG)
            delegate?.onInitialTextReceived(this, accumulatedText)
        }

        // Each append cancels the pending job, so processing runs 100 ms after the most recent
        // append.
        debounceJob?.cancel()
        debounceJob = bufferScope.launch {
            delay(100)
            NCWLogEngine.logDebugContext("Debounce timeout reached. Processing buffer.", tag = TAG)
            processBufferedText(false)
        }
    }


    /**
     * Cancels the pending debounce before processing so the same text is not processed twice;
     * processing here runs on the caller's thread, then reset clears state and notifies the
     * delegate.
     */
    fun flushFinalChunk() {
        NCWLogEngine.logDebugContext("flushFinalChunk() triggered. Flushing and resetting buffer.", tag = TAG)
        debounceJob?.cancel()
        processBufferedText(true)
        reset()
    }

    fun reset() {
        NCWLogEngine.logDebugContext("reset() called. Clearing buffer state.", tag = TAG)
        accumulatedText = ""
        lastEmittedSentence = null
        hasEmittedInitialText = false
        unfinishedLine = ""
        debounceJob?.cancel()
        delegate?.onTextBufferReset(this)
    }

    /**
     * Same state reset as reset(), but without calling onTextBufferReset.
     */
    fun clear() {
        NCWLogEngine.logDebugContext("clear() called. Clearing buffer content.", tag = TAG)
        accumulatedText = ""
        lastEmittedSentence = null
        hasEmittedInitialText = false
        unfinishedLine = ""
        debounceJob?.cancel()
    }

    /**
     * Whitespace-only content counts as empty.
     */
    fun isNotEmpty(): Boolean {
        return accumulatedText.isNotBlank() || unfinishedLine.isNotBlank()
    }
}
