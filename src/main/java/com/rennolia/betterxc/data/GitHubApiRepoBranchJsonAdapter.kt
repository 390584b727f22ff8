/*
 * Reads and writes GitHubApiRepoBranch as a JSON object keyed by commit, passing the nested object
 * to a commit adapter obtained from Moshi at construction. Unknown keys are skipped, and commit
 * must be present and non-null.
 */
package com.rennolia.betterxc.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class GitHubApiRepoBranchJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GitHubApiRepoBranch>() {
    private val options: JsonReader.Options = JsonReader.Options.of("commit")

    /**
     * This adapter is resolved once, so each fromJson and toJson call reuses it, and the nested
     * object's own sha rules apply inside it.
     */
    private val gitHubApiRepoBranchCommitAdapter: JsonAdapter<GitHubApiRepoBranchCommit>
            = moshi.adapter(GitHubApiRepoBranchCommit::class.java, emptySet(),
        "commit")

    override fun fromJson(reader: JsonReader): GitHubApiRepoBranch {
        var commit: GitHubApiRepoBranchCommit? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // The nested adapter consumes the whole inner object, including its closing brace,
                // before the loop reads the next key.
                0 -> commit = gitHubApiRepoBranchCommitAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("commit", "commit", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // endObject runs only after every key is consumed, so a missing commit is reported once
        // the whole object has been read.
        reader.endObject()
        return GitHubApiRepoBranch(
            commit = commit ?: throw Util.missingProperty("commit", "commit",
                reader),
        )
    }

    override fun toJson(writer: JsonWriter, value: GitHubApiRepoBranch?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("commit")
        gitHubApiRepoBranchCommitAdapter.toJson(writer, value.commit)
        writer.endObject()
    }

    override fun toString(): String =
            buildString(41) {
                append("GeneratedJsonAdapter(")
                append("GitHubApiRepoBranch")
                append(')')
            }
}
