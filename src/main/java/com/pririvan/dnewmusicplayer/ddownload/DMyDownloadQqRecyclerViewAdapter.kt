/*
 * Shows downloaded Music entries as rows with song name, singer name and the cover loaded from its
 * local album path. A whole-row tap goes to ItemClickListener; the row finds its Music through the
 * view tag set at bind time. A tap on the more button goes to MoreClickListener with the Music and
 * the position captured when the row was bound. Listeners are attached through setters and may be
 * left unset, in which case taps do nothing.
 */
package com.pririvan.dnewmusicplayer.ddownload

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
import com.pririvan.dnewmusicplayer.dsearch.SearchItemActionListener
import com.pririvan.dnewmusicplayer.model.Music

import java.util.ArrayList

class DMyDownloadQqRecyclerViewAdapter(mValues: ArrayList<Music>) : RecyclerView.Adapter<DMyDownloadQqRecyclerViewAdapter.ViewHolder>() {
    /**
     * This is the caller's own list object, not a copy. Changes the caller makes appear once the
     * adapter is notified.
     */
    private val items: ArrayList<Music> = mValues
    private var itemClickListener: ItemClickListener? = null
    private var subIconClickListener: SearchItemActionListener? = null
    private var moreClickListener: MoreClickListener? = null
    private var context: Context? = null
    /**
     * One listener is shared by all rows. It reads the row's Music from the tag, so it needs no
     * position.
     */
    private val clickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            val music = v.tag as Music
            if (itemClickListener != null) {
                itemClickListener!!.onItemClick(music)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.d_adapter_download_qq_list, parent, false)
        // Saved for ImageLoader in onBindViewHolder. That works because a holder is always created
        // before it is bound.
        context = parent.context
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val music = items[position]
        holder.songNameView.text = music.songName
        holder.singerNameView.text = music.singerName
        ImageLoader.with(context!!)
            .load(music.albumLocalPath)
                .placeholder(R.drawable.d_ic_music_default_cover)
                .centerCrop()
                .into(holder.albumView)
        holder.itemView.tag = music
        holder.itemView.setOnClickListener(clickListener)
        // A new listener is made on each bind. It captures this bind's music and position, so a
        // list changed without rebinding reports the old position.
        holder.moreButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (moreClickListener != null) {
                    moreClickListener!!.onMoreClick(music, position)
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun setOnItemClickListener(listener: ItemClickListener) {
        this.itemClickListener = listener
    }

    fun setOnSubIconClickListener(listener: SearchItemActionListener) {
        this.subIconClickListener = listener
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val songNameView: TextView = itemView.findViewById(R.id.tv_song_name)
        val singerNameView: TextView = itemView.findViewById(R.id.tv_singer_name)
        val albumView: ImageView = itemView.findViewById(R.id.iv_album)
        val moreButton: ImageButton = itemView.findViewById(R.id.ib_more)

        override fun toString(): String {
            return super.toString() + " '" + singerNameView.text + "'"
        }
    }

    fun setOnMoreClickListener(listener: MoreClickListener) {
        this.moreClickListener = listener
    }

    /**
     * Receives the Music of a tapped row.
     */
    interface ItemClickListener {
        fun onItemClick(music: Music)
    }
}
