/*
 * Packs a directory's files into a ZIP stream and unpacks such a stream under a target directory.
 * It also wraps Kotlin's recursive delete. Neither method closes the stream it is given.
 */
package com.calraro.utils

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/** 备份 ZIP 的打包、解包与目录删除。 */
object FileUtils {

    /** 把 ZIP 流解到 [dir]；不是 ZIP 的流解出 0 个文件。调用方负责关闭 [input]。 */
    fun unzip(input: InputStream, dir: File) {
        // Canonical form resolves symlinks and "..", so the prefix check below compares real
        // locations.
        val root = dir.canonicalFile
        val zip = ZipInputStream(input)
        while (true) {
            val entry = zip.nextEntry ?: break
            val target = File(root, entry.name).canonicalFile
            // An entry must resolve strictly inside root. An entry named "../x" lands outside it
            // and aborts the unzip with IOException, and files already extracted stay on disk.
            if (!target.path.startsWith(root.path + File.separator)) throw IOException("非法的压缩包条目: ${entry.name}")
            if (entry.isDirectory) {
                target.mkdirs()
            } else {
                target.parentFile?.mkdirs()
                target.outputStream().use { zip.copyTo(it) }
            }
        }
    }

    /** 把 [dir] 下的文件（相对路径）打包写入 [output]；调用方负责关闭 [output]。 */
    fun zipDirectory(dir: File, output: OutputStream) {
        val zip = ZipOutputStream(output)
        dir.walkTopDown().filter { it.isFile }.forEach { file ->
            zip.putNextEntry(ZipEntry(file.relativeTo(dir).invariantSeparatorsPath))
            file.inputStream().use { it.copyTo(zip) }
            zip.closeEntry()
        }
        // finish() writes the ZIP's closing records without closing the caller's stream.
        zip.finish()
    }

    fun deleteRecursively(file: File) {
        file.deleteRecursively()
    }
}
