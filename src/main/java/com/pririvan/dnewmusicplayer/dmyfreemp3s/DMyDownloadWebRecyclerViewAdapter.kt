/*
 * Shows a list of Music rows with song name, singer and a cover loaded from the item's local album
 * path. onCreateViewHolder inflates each row and stores the parent's context, which
 * onBindViewHolder needs for ImageLoader. Binding sets each row's tag to its Music, so one shared
 * click handler can read the item back. Row taps go to the DownloadItemClickListener and the more
 * button goes to the MoreClickListener. Both listeners are optional, and taps do nothing until
 * they are set.
 */
package com.pririvan.dnewmusicplayer.dmyfreemp3s

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.pririvan.dnewmusicplayer.ImageLoader
import com.pririvan.dnewmusicplayer.R
import com.pririvan.dnewmusicplayer.ddownload.MoreClickListener
import com.pririvan.dnewmusicplayer.dsearch.SearchItemActionListener
import com.pririvan.dnewmusicplayer.model.Music

/**
 * The given list is held by reference, so later binds read whatever the caller has since put in
 * it.
 */
class DMyDownloadWebRecyclerViewAdapter(
        mValues: java.util.ArrayList<Music>) : RecyclerView.Adapter<DMyDownloadWebRecyclerViewAdapter.ViewHolder>() {

    private var context: Context? = null
    private var musics = mValues
    private var itemClickListener: DownloadItemClickListener? = null
    private var subIconClickListener: SearchItemActionListener? = null
    private var moreClickListener: MoreClickListener? = null

    interface DownloadItemClickListener {
        fun onItemClick(music: Music)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val music = musics[position]
        val albumImage = music.albumLocalPath
        holder.songName.text = music.songName
        holder.singerName.text = music.singerName

        // The context!! depends on onCreateViewHolder having run first, and RecyclerView always
        // creates a holder before it binds it.
        ImageLoader.with(context!!).load(albumImage)
                .placeholder(R.drawable.d_vip_ic_web_down_list_default_cover)
                .centerCrop().into(holder.albumImage)

        with(holder.rootView) {
            tag = music
            setOnClickListener(itemClickHandler)
        }

        // The position passed is the one captured at this bind, not the one read at click time.
        holder.moreButton.setOnClickListener {
            moreClickListener?.onMoreClick(music, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.d_vip_adapter_download_qq_list, parent, false)
        context = parent.context
        return ViewHolder(view)
    }

    /**
     * This is initialized with the instance, so it already exists before any bind. The cast
     * depends on onBindViewHolder having set the row tag to a Music.
     */
    private val itemClickHandler = View.OnClickListener { v ->
        val item = v.tag as Music
        itemClickListener?.onItemClick(item)
    }

    fun setOnItemClickListener(listener: DownloadItemClickListener) {
        itemClickListener = listener
    }

    fun setOnMoreClickListener(listener: MoreClickListener) {
        moreClickListener = listener
    }

    override fun getItemCount(): Int = musics.size

    /**
     * 设置音乐项子图标点击监听器
     */
    fun setOnSubIconClickListener(listener: SearchItemActionListener) {
        subIconClickListener = listener
    }

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {

        val rootView: View = mView
        val songName: TextView = itemView.findViewById(R.id.tv_song_name)
        val singerName: TextView = itemView.findViewById(R.id.tv_singer_name)
        val albumImage: ImageView = itemView.findViewById(R.id.iv_album)
        val moreButton: ImageButton = itemView.findViewById(R.id.ib_more)

        override fun toString(): String {
            return super.toString() + " '" + singerName.text + "'"
        }
    }

}
