/*
 * Builds the git command strings run in a machine's folder and parses their output into
 * [HappierClient] status, log and error values. A caller runs [STATUS] and [NUMSTAT] and hands
 * both results to status. That function joins the per-path line counts from the numstat output
 * onto the porcelain entries. Separately, a caller runs log(limit) and hands its result to log(r).
 * Failed commands become exceptions through output, except where git reports a folder outside any
 * repository or a repository without commits.
 */
package com.zenmerex.app.core.sync

/**
 * Git of a machine's folder for [HappierClient.scmStatus] and its kin: the commands run there
 * through [HappierClient.runShell], and their output read back.
 */
internal object MachineGit {
    const val STATUS = "git status --porcelain=v2 --branch --untracked-files=all"
    /**
     * Two commands joined by the shell, so stdout holds the unstaged counts followed by the staged
     * ones. Each line is added TAB removed TAB path.
     */
    const val NUMSTAT = "git diff --numstat; git diff --cached --numstat"

    /**
     * Fields are full hash, short hash, author, ISO date, subject and body. They are separated by
     * 0x1f and each record ends with 0x1e, so subjects and bodies may contain newlines.
     */
    fun log(limit: Int) = "git log -n $limit --date=iso-strict --format=%H%x1f%h%x1f%an%x1f%ad%x1f%s%x1f%B%x1e"
    /**
     * Compares the working tree with HEAD, so staged and unstaged changes of the one path appear
     * together.
     */
    fun diffFile(path: String) = "git diff HEAD -- " + quote(path)
    /**
     * The empty format drops the commit header, leaving only the patch.
     */
    fun diffCommit(sha: String) = "git show --format= " + quote(sha)

    /** Single-quoted for sh: `it's` becomes `'it'\''s'`. */
    fun quote(s: String) = "'" + s.replace("'", "'\\''") + "'"

    /**
     * Throws IllegalStateException with the trimmed stderr, or with the exit code when stderr is
     * blank.
     */
    fun output(r: HappierClient.ShellResult): String =
        if (r.success) r.stdout else error(r.stderr.trim().ifBlank { "git ended with ${r.exitCode}" })

    /** Reads `git status --porcelain=v2 --branch`; a folder outside any repository is not a repo. */
    fun status(status: HappierClient.ShellResult, numstat: HappierClient.ShellResult): HappierClient.ScmStatus {
        if (!status.success) {
            // Only this stderr text marks a non-repository; the result then has repo false, no
            // branch and no entries.
            if ("not a git repository" in status.stderr) return HappierClient.ScmStatus(false, null, null, 0, 0, emptyList())
            error(status.stderr.trim().ifBlank { "git ended with ${status.exitCode}" })
        }
        // Lines added and removed in the unstaged and the staged diff, added up per path; git
        // counts no lines of a binary file and marks it "-".
        val counts = HashMap<String, Pair<Int, Int>>()
        val binary = HashSet<String>()
        for (line in numstat.stdout.lines()) {
            val p = line.split('\t')
            if (p.size < 3) continue
            // A binary path still enters counts, with zero lines, since "-" fails toIntOrNull.
            if (p[0] == "-") binary += p[2]
            val (a, r) = counts[p[2]] ?: (0 to 0)
            // A path changed both unstaged and staged is summed: 3/1 and 2/0 give 5 added, 1
            // removed.
            counts[p[2]] = (a + (p[0].toIntOrNull() ?: 0)) to (r + (p[1].toIntOrNull() ?: 0))
        }
        var branch: String? = null
        var upstream: String? = null
        var ahead = 0
        var behind = 0
        val entries = ArrayList<HappierClient.ScmEntry>()
        for (line in status.stdout.lines()) {
            when {
                // A detached HEAD leaves branch null.
                line.startsWith("# branch.head ") -> branch = line.removePrefix("# branch.head ").takeIf { it != "(detached)" }
                line.startsWith("# branch.upstream ") -> upstream = line.removePrefix("# branch.upstream ")
                line.startsWith("# branch.ab ") -> line.removePrefix("# branch.ab ").split(' ').let {
                    // "+2 -1" gives ahead 2 and behind 1; a missing or unreadable count is 0.
                    ahead = it.getOrNull(0)?.removePrefix("+")?.toIntOrNull() ?: 0
                    behind = it.getOrNull(1)?.removePrefix("-")?.toIntOrNull() ?: 0
                }
                line.startsWith("? ") -> entries += HappierClient.ScmEntry(line.substring(2), "?", "untracked", false, 0, 0)
                line.startsWith("1 ") || line.startsWith("2 ") || line.startsWith("u ") -> {
                    val xy = line.substring(2, 4)
                    // Ordinary entries have 8 fields before the path, renames 9 (then path TAB old path).
                    val fields = line.split(' ', limit = if (line[0] == '2') 10 else if (line[0] == 'u') 11 else 9)
                    // For renames this keeps the new path and drops the old one after the TAB.
                    val path = fields.last().substringBefore('\t')
                    // The staged letter wins. ".M" gives mark M, unstaged. "A." gives added, and
                    // staged because xy[0] is not '.'.
                    val mark = if (xy[0] != '.') xy[0] else xy[1]
                    val kind = when (mark) {
                        'A' -> "added"
                        'D' -> "deleted"
                        'R', 'C' -> "renamed"
                        else -> "modified"
                    }
                    val (added, removed) = counts[path] ?: (0 to 0)
                    entries += HappierClient.ScmEntry(path, mark.toString(), kind, xy[0] != '.', added, removed, path in binary)
                }
            }
        }
        return HappierClient.ScmStatus(true, branch, upstream, ahead, behind, entries)
    }

    /** Reads [log]'s records: fields split by 0x1f, records by 0x1e. */
    fun log(r: HappierClient.ShellResult): List<HappierClient.Commit> {
        // A repository without commits has no log to show.
        if (!r.success && "does not have any commits" in r.stderr) return emptyList()
        return output(r).split('\u001e').mapNotNull { rec ->
            val f = rec.trim('\n').split('\u001f')
            // At least six fields are required, which drops the empty piece after the last 0x1e.
            // Arguments are hash, short hash, subject, trimmed body, then author and date, with
            // blank ones as null.
            if (f.size < 6) null else HappierClient.Commit(f[0], f[1], f[4], f[5].trim(), f[2].ifBlank { null }, f[3].ifBlank { null })
        }
    }
}
