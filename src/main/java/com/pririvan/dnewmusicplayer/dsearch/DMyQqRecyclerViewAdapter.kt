/*
 * Binds Qq search results into the same row layout as the music search adapter. Each cover address
 * is built from a fixed prefix, the item's albummid and ".jpg". Binding sets the row tag to the Qq
 * item. Audition and download taps report the view and the row position to a
 * SearchItemActionListener.
 */
package com.pririvan.dnewmusicplayer.dsearch

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.pririvan.dnewmusicplayer.ImageLoader
import com.pririvan.dnewmusicplayer.R

class DMyQqRecyclerViewAdapter : RecyclerView.Adapter<DMyQqRecyclerViewAdapter.ViewHolder>() {

    private var context: Context? = null
    /**
     * The list starts empty, so getItemCount returns 0 and its !! does not throw unless this field
     * is later set to null.
     */
    private var qqList: java.util.ArrayList<Qq>? = java.util.ArrayList()
    private var itemClickListener: QqItemClickListener? = null
    private var subIconClickListener: SearchItemActionListener? = null

    interface QqItemClickListener

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val qq = qqList!![position]
        // String concatenation writes a null albummid as the text null.
        val albumImage = "http://y.gtimg.cn/music/photo_new/T002R300x300M000" + qq.albummid + ".jpg"
        holder.songName.text = qq.songname
        // Shows only the first singer's name. A null singer list gives null, but an empty list
        // throws on get(0).
        holder.singerName.text = qq.singer?.get(0)?.name

        ImageLoader.with(context!!).load(albumImage)
                .placeholder(R.drawable.d_ic_music_default_cover)
                .centerCrop().into(holder.albumImage)

        with(holder.rootView) {
            tag = qq
            setOnClickListener(itemClickHandler)
        }

        holder.auditionButton.setOnClickListener { v ->
            subIconClickListener?.onAuditionClick(v, position)
        }

        holder.downloadButton.setOnClickListener { v ->
            subIconClickListener?.onDownloadClick(v, position)
        }

        // Inside with, this is the audition ImageView, so its tag is the view itself.
        with(holder.auditionButton) {
            tag = this
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.d_adapter_search_qq_list, parent, false)
        context = parent.context
        return ViewHolder(view)
    }

    private var itemClickHandler: View.OnClickListener? = null

    fun setOnItemClickListener(listener: QqItemClickListener) {
        itemClickListener = listener
    }

    override fun getItemCount(): Int = qqList!!.size

    fun setOnSubIconClickListener(listener: SearchItemActionListener) {
        subIconClickListener = listener
    }

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {

        val rootView: View = mView
        val songName: TextView = itemView.findViewById(R.id.tv_song_name)
        val singerName: TextView = itemView.findViewById(R.id.tv_singer_name)
        val albumImage: ImageView = itemView.findViewById(R.id.iv_album)
        val auditionButton: ImageView = itemView.findViewById(R.id.iv_music_list_audition)
        val downloadButton: ImageView = itemView.findViewById(R.id.iv_music_list_download)

        override fun toString(): String {
            return super.toString() + " '" + singerName.text + "'"
        }
    }

}
