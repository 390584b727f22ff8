/*
 * Reads and writes GitHubApiRepoBranchCommit as a JSON object whose only recognised key is sha,
 * skipping every other key. Reading throws unless sha appears with a non-null string value.
 */
package com.rennolia.betterxc.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class GitHubApiRepoBranchCommitJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GitHubApiRepoBranchCommit>() {
    private val options: JsonReader.Options = JsonReader.Options.of("sha")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "sha")

    override fun fromJson(reader: JsonReader): GitHubApiRepoBranchCommit {
        var sha: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // If sha repeats, the later value overwrites the earlier one, while a JSON null
                // throws at once.
                0 -> sha = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("sha", "sha", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipName alone would leave the value unread; skipValue consumes it so
                    // hasNext sees the following key. For example, {"sha":"a1","url":"x"} reads
                    // sha, then skips url.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return GitHubApiRepoBranchCommit(
            sha = sha ?: throw Util.missingProperty("sha", "sha", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value: GitHubApiRepoBranchCommit?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("sha")
        stringAdapter.toJson(writer, value.sha)
        writer.endObject()
    }

    /**
     * Capacity 47 is the exact output length: 21 prefix characters, 25 for the class name and 1
     * closing parenthesis.
     */
    override fun toString(): String =
            buildString(47) {
                append("GeneratedJsonAdapter(")
                append("GitHubApiRepoBranchCommit")
                append(')')
            }
}
