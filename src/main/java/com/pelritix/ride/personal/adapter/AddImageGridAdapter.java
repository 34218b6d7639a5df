/*
 * Backs a grid of picked images whose last cell is always an "add" tile, while every other cell
 * shows a local image file with rounded corners and a delete button. getView reuses cells through
 * ViewHolder tags and loads each picture with Glide. Tapping delete sends a broadcast carrying
 * that cell's position, so a receiver elsewhere can act on the shared list. setList only swaps the
 * list reference, so the caller must refresh the adapter afterwards.
 */
package com.pelritix.ride.personal.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelritix.ride.R;
import com.pelritix.ride.personal.bean.ImageBean;
import com.pelritix.ride.utils.GlideRoundTransform;

import java.io.File;
import java.util.List;

public class AddImageGridAdapter extends BaseAdapter {

    /**
     * The final element stands for the add tile whatever it holds, so an empty list shows no cells
     * at all, not even the add tile.
     */
    private List<ImageBean> list;
    private Context myContext;
    private LayoutInflater inflater;

    private class ViewHolder {
        ImageView itemImg;
        ImageView deleteImg;
        View frameView;

    }

    /**
     * Read only in the delete handler: values 1 to 4 each set the broadcast action, and any other
     * value leaves the intent without one.
     */
    private int type;

    /**
     * Replaces the reference without calling notifyDataSetChanged, so the grid keeps showing old
     * cells until the caller triggers a refresh.
     */
    public void setList(List<ImageBean> list) {
        this.list = list;
    }

    public AddImageGridAdapter(Context context, List<ImageBean> list, int type) {

        this.myContext = context;
        this.list = list;
        this.type = type;
        inflater = LayoutInflater.from(myContext);

    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public ImageBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.image_grid_item, null);
            holder.itemImg = (ImageView) convertView.findViewById(R.id.grid_item_image);
            holder.deleteImg = (ImageView) convertView.findViewById(R.id.delete_image_btn);
            holder.frameView = convertView.findViewById(R.id.frame_view);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Fetched for every cell, but only photo cells read it; the add tile's entry is ignored.
        ImageBean item = getItem(position);

        // The last cell is the "add image" button
        if (position == list.size() - 1) {
            // Visibility is set in both branches because a recycled view may last have been a
            // photo cell with its delete button showing.
            holder.deleteImg.setVisibility(View.GONE);
            holder.frameView.setVisibility(View.GONE);

            // FIT_XY stretches the add icon to fill the cell; photo cells switch back to
            // CENTER_CROP, and both set it each time because views are reused.
            holder.itemImg.setScaleType(ImageView.ScaleType.FIT_XY);
            Glide.with(myContext.getApplicationContext())
                    .load(R.drawable.add_imge)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.itemImg);
        } else {
            holder.deleteImg.setVisibility(View.VISIBLE);
            holder.frameView.setVisibility(View.VISIBLE);

            holder.itemImg.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // getImageUrls is treated as a local file path, and the transform rounds the corners
            // with a radius of 5.
            Glide.with(myContext.getApplicationContext())
                    .load(new File(item.getImageUrls()))
                    .transform(new GlideRoundTransform(myContext.getApplicationContext(), 5))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.itemImg);
        }
        // Rebound on every getView so the captured position matches the cell now shown; the add
        // tile's hidden button also gets a listener.
        holder.deleteImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                if (type == 1) {
                    intent.setAction("delete_img_broad");
                } else if (type == 2) {
                    intent.setAction("delete_img_broad");
                } else if (type == 3) {
                    intent.setAction("delete_img_broad");
                } else if (type == 4) {
                    intent.setAction("delete_img_broad");
                }
                // The position is this adapter's index, so the receiver must apply it to the same
                // list the adapter holds.
                intent.putExtra("position", position);
                myContext.sendBroadcast(intent);
            }
        });

        return convertView;
    }

}
