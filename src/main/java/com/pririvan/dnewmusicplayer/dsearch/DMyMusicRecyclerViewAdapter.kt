/*
 * Shows search results as Music rows with name, singer, a cover loaded from imageUrl, and audition
 * and download icons. Row taps go through one shared handler that reads the Music back from the
 * row tag. Icon taps pass only the view and row position to a SearchItemActionListener.
 * replaceMusics and appendMusics change the list in place.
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
import com.pririvan.dnewmusicplayer.model.Music

/**
 * The given list is held by reference, and getMusics returns this same object.
 */
class DMyMusicRecyclerViewAdapter(
        mValues: java.util.ArrayList<Music>) : RecyclerView.Adapter<DMyMusicRecyclerViewAdapter.ViewHolder>() {

    private var context: Context? = null
    private var musics = mValues
    private var itemClickListener: MusicItemClickListener? = null
    private var subIconClickListener: SearchItemActionListener? = null

    interface MusicItemClickListener {
        fun onItemClick(music: Music)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val music = musics[position]
        val albumImage = music.imageUrl
        holder.songName.text = music.songName
        holder.singerName.text = music.singerName
        ImageLoader.with(context!!).load(albumImage)
                .placeholder(R.drawable.d_ic_music_default_cover)
                .centerCrop().into(holder.albumImage)

        with(holder.rootView) {
            tag = music
            setOnClickListener(itemClickHandler)
        }

        // Only the position is passed, so the listener must resolve the Music itself, for example
        // with getMusics()[position].
        holder.auditionButton.setOnClickListener { v ->
            subIconClickListener?.onAuditionClick(v, position)
        }

        holder.downloadButton.setOnClickListener { v ->
            subIconClickListener?.onDownloadClick(v, position)
        }

        // Inside with, this is the audition ImageView, so the view's tag is the view itself.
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

    private val itemClickHandler = View.OnClickListener { v ->
        val item = v.tag as Music
        itemClickListener?.onItemClick(item)
    }

    override fun getItemCount(): Int = musics.size

    /**
     * Clearing and then adding keeps the same list object, so lists returned earlier by getMusics
     * show the new contents. No notify call is made here, so rows redraw only when the caller
     * tells the adapter that the data changed.
     */
    fun replaceMusics(list: List<Music>) {
        musics.clear()
        musics.addAll(list)
        musics.isEmpty()
    }

    /**
     * New items go at the end: 20 rows plus 10 new ones gives 30, with the new ones at positions
     * 20 to 29.
     */
    fun appendMusics(list: List<Music>) {
        musics.addAll(list)
        musics.isEmpty()
    }

    /**
     * Returns the live list rather than a copy, so editing it changes what the adapter binds.
     */
    fun getMusics(): java.util.ArrayList<Music> {
        return musics
    }

    fun setOnItemClickListener(listener: MusicItemClickListener) {
        itemClickListener = listener
    }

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
        val auditionButton: ImageView = itemView.findViewById(R.id.iv_music_list_audition)
        val downloadButton: ImageView = itemView.findViewById(R.id.iv_music_list_download)

        override fun toString(): String {
            return super.toString() + " '" + singerName.text + "'"
        }
    }
}
