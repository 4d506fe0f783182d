package com.torsavo.miasmat.dao;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.torsavo.miasmat.activities.TrackedScreen;
import com.torsavo.miasmat.analytics.AnalyticsEvents;
import com.torsavo.miasmat.database.RecipeTable;
import com.torsavo.miasmat.network.ServerApi;

/**
 * One recipe's data. It is parcelled so recipe lists can be kept in saved instance state.
 */
public class Recipe implements Parcelable {

    private int id;
    private String name;
    private boolean pinned;

    private String description;
    private int servings;
    private int kcal;
    private int difficulty;
    
    private float rating;
    private String imagePath;
    private String videoUrl;
    private String sourceUrl;
    private boolean published;
    private String instructions;
    private String author;
    private boolean favorite;
    
    private int sortIndex;
    private String rawTags;

    public static final Parcelable.Creator<Recipe> CREATOR = new Parcelable.Creator<Recipe>() {
        public Recipe createFromParcel(Parcel in) {
            return new Recipe(in);
        }

        public Recipe[] newArray(int size) {
            return null;
        }
    };

    public Recipe(int id, String name, boolean pinned, String description, int servings, int kcal, int difficulty, float rating, String imagePath, String videoUrl, String sourceUrl, boolean published, String instructions, String author, boolean favorite, int sortIndex, String rawTags) {
        this.id = id;
        this.name = name;
        this.pinned = pinned;
        this.description = description;
        this.servings = servings;
        this.kcal = kcal;
        this.difficulty = difficulty;
        this.rating = rating;
        this.imagePath = imagePath;
        this.videoUrl = videoUrl;
        this.sourceUrl = sourceUrl;
        this.published = published;
        this.instructions = instructions;
        this.author = author;
        this.favorite = favorite;
        this.sortIndex = sortIndex;
        this.rawTags = rawTags;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    private Recipe(Parcel in) {
        id = in.readInt();
        name = in.readString();
        pinned = in.readByte() != 0;
        description = in.readString();
        servings = in.readInt();
        kcal = in.readInt();
        difficulty = in.readInt();
        rating = in.readFloat();
        imagePath = in.readString();
        videoUrl = in.readString();
        sourceUrl = in.readString();
        published = in.readByte() != 0;
        instructions = in.readString();
        author = in.readString();
        favorite = in.readByte() != 0;
        sortIndex = in.readInt();
        rawTags = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(name);
        out.writeByte((byte) (pinned ? 1 : 0));
        out.writeString(description);
        out.writeInt(servings);
        out.writeInt(kcal);
        out.writeInt(difficulty);
        out.writeFloat(rating);
        out.writeString(imagePath);
        out.writeString(videoUrl);
        out.writeString(sourceUrl);
        out.writeByte((byte) (published ? 1 : 0));
        out.writeString(instructions);
        out.writeString(author);
        out.writeByte((byte) (favorite ? 1 : 0));
        out.writeInt(sortIndex);
        out.writeString(rawTags);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getServings() {
        return servings;
    }

    public int getKcal() {
        return kcal;
    }

    public float getRating() {
        return rating;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getInstructions() {
        return instructions;
    }

    public String getAuthor() {
        return author;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public int getSortIndex() {
        return sortIndex;
    }


    public String getRawTags() {
        return rawTags;
    }
    
    /**
     * Changes only this in-memory object.
     */
    public void setFavorite(boolean isFavorite) {
        this.favorite = isFavorite;
    }
    
    /**
     * Starts a RecipeTable.FavoriteUpdateTask for this recipe with the requested favorite state
     * and the given view. The favorite field itself is not changed here.
     */
    public void loadImage(Context context, boolean isFavorite, ImageView imageView) {
        RecipeTable.FavoriteUpdateTask updateTask = new RecipeTable.FavoriteUpdateTask(context, this, isFavorite, imageView);
        updateTask.execute();
    }
    
    public void loadImage(Context context, boolean isFavorite, RecipeTable.FavoriteListener listener) {
        RecipeTable.FavoriteUpdateTask updateTask = new RecipeTable.FavoriteUpdateTask(context, this, isFavorite);
        updateTask.setListener(listener);
        updateTask.execute();
    }
    
    /**
     * Toggles the favorite status and reports the change.
     */
    public void showRecipeImage(TrackedScreen screen, ImageView imageView) {
        // Equivalent to !favorite: the requested state is always the inverse of the current one.
        boolean isFavorite = false;
        if (!favorite) {
            isFavorite = true;
        }
        loadImage(screen.getActivity(), isFavorite, imageView);
        // Sent right after the task starts, with the requested state, not waiting for the task to
        // finish.
        AnalyticsEvents.sendFavoriteEvent(screen, name, isFavorite);
    }
    
    /**
     * Requests the opposite of the current favorite state.
     */
    public void loadImage(Context context, RecipeTable.FavoriteListener listener) {
        loadImage(context, !favorite, listener);
    }

    public String getFormattedTags() {
        // The result is whatever ServerApi.getFullUrl builds from the raw tag text.
        return ServerApi.getFullUrl(rawTags);
    }
}
