/*
 * Renders DeviceFile rows with name, size and a coloured status label, and passes row clicks to
 * the callback given at construction. setFiles replaces the whole list and uses DiffUtil so that
 * only changed rows rebind. Rows are matched by name and rebound when any field differs, including
 * downloadState. Each view holder receives the click callback and sets a fresh listener on every
 * bind.
 */
package com.example.bluetoothinfo

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

class DeviceFilesAdapter(
    private val onFileClicked: (DeviceFile) -> Unit
) : RecyclerView.Adapter<DeviceFilesAdapter.VH>() {

    /**
     * The adapter's own list; setFiles copies items into it, so later changes to the caller's list
     * do not affect it.
     */
    private val files = mutableListOf<DeviceFile>()

    fun setFiles(newFiles: List<DeviceFile>) {
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = files.size
            override fun getNewListSize() = newFiles.size
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // Name is the identity, so a file whose only change is its state updates in place
                // instead of being removed and re-added.
                return files[oldItemPosition].name == newFiles[newItemPosition].name
            }
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return files[oldItemPosition] == newFiles[newItemPosition]
            }
        })
        // The diff needs the old contents, so the list is swapped only after calculateDiff has run
        // and before dispatchUpdatesTo rebinds from the new contents.
        files.clear()
        files.addAll(newFiles)
        diff.dispatchUpdatesTo(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_file, parent, false)
        return VH(view, onFileClicked)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(files[position])
    }

    override fun getItemCount() = files.size

    class VH(
        itemView: View,
        private val onFileClicked: (DeviceFile) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {
        private val textView: TextView = itemView.findViewById(R.id.tvFileName)
        private val statusView: TextView = itemView.findViewById(R.id.tvFileStatus)

        fun bind(file: DeviceFile) {
            val sizeText = formatSize(file.size)
            textView.text = "${file.name} ($sizeText)"
            // The status view is hidden for NOT_DOWNLOADED, so its grey colour and empty text are
            // never seen.
            statusView.visibility = if (file.downloadState == DownloadState.NOT_DOWNLOADED) {
                View.GONE
            } else {
                View.VISIBLE
            }
            statusView.text = when (file.downloadState) {
                DownloadState.DOWNLOADING -> itemView.context.getString(R.string.downloading)
                DownloadState.DOWNLOADED -> itemView.context.getString(R.string.downloaded)
                DownloadState.INCOMPLETE -> itemView.context.getString(R.string.download_incomplete)
                DownloadState.NOT_DOWNLOADED -> ""
            }
            statusView.setTextColor(
                when (file.downloadState) {
                    DownloadState.DOWNLOADING -> 0xFF2563EB.toInt()
                    DownloadState.DOWNLOADED -> 0xFF15803D.toInt()
                    DownloadState.INCOMPLETE -> 0xFFDC2626.toInt()
                    DownloadState.NOT_DOWNLOADED -> 0xFF64748B.toInt()
                }
            )
            // Set on every bind so that a recycled view calls back with the file it now shows.
            itemView.setOnClickListener { onFileClicked(file) }
        }

        /**
         * Uses 1024-based units: 1536 bytes gives "1.5 KB" and 1048576 gives "1.0 MB". Sizes under
         * 1024 use a string resource, and Locale.US keeps the decimal separator a dot.
         */
        private fun formatSize(bytes: Long): String {
            return when {
                bytes >= 1_048_576 -> "%.1f MB".format(Locale.US, bytes / 1_048_576.0)
                bytes >= 1_024 -> "%.1f KB".format(Locale.US, bytes / 1_024.0)
                else -> itemView.context.getString(R.string.file_size_bytes, bytes)
            }
        }
    }
}
