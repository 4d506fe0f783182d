/*
 * Holds one recipe's details and its favorite flag, and moves them between components as a
 * Parcelable, with writeToParcel and the private constructor using the same field order. Favorite
 * changes go through RecipeTable.FavoriteUpdateTask: the updateFavorite overloads build the task
 * for either an ImageView or a FavoriteListener and execute it, and toggleFavorite passes the
 * negated current flag. setFavorite changes only the in-memory flag. getPostUrl builds a link from
 * the post name through ServerApi.
 */
package com.torsavo.miasmat.dao;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.torsavo.miasmat.activities.TrackedScreen;
import com.torsavo.miasmat.analytics.AnalyticsEvents;
import com.torsavo.miasmat.database.RecipeTable;
import com.torsavo.miasmat.network.ServerApi;

public class Recipe implements Parcelable {

    private int id;
    private String name;
    private boolean inApp;

    private String difficulty;
    private int timeConsumptionUpper;
    private int timeConsumptionLower;
    private int preparationTime;
    
    private float portions;
    private String portionsUnit;
    private String description;
    private String tips;
    private boolean useIngredientGroups;
    private String portionsHelpText;
    private String sponsored;
    /**
     * Changed in memory only by setFavorite. The toggle methods read it to choose the new value
     * but do not store that value.
     */
    private boolean favorite;
    
    private int version;
    private String postName;

    /**
     * Lets a saved recipe list be read back from a Bundle, as FilteredRecipeList.restoreState
     * does.
     */
    public static final Parcelable.Creator<Recipe> CREATOR = new Parcelable.Creator<Recipe>() {
        public Recipe createFromParcel(Parcel in) {
            return new Recipe(in);
        }

        public Recipe[] newArray(int size) {
            return null;
        }
    };

    public Recipe(int id, String name, boolean inApp, String difficulty, int timeConsumptionUpper, int timeConsumptionLower, int preparationTime, float portions, String portionsUnit, String description, String tips, boolean useIngredientGroups, String portionsHelpText, String sponsored, boolean favorite, int version, String postName) {
        this.id = id;
        this.name = name;
        this.inApp = inApp;
        this.difficulty = difficulty;
        this.timeConsumptionUpper = timeConsumptionUpper;
        this.timeConsumptionLower = timeConsumptionLower;
        this.preparationTime = preparationTime;
        this.portions = portions;
        this.portionsUnit = portionsUnit;
        this.description = description;
        this.tips = tips;
        this.useIngredientGroups = useIngredientGroups;
        this.portionsHelpText = portionsHelpText;
        this.sponsored = sponsored;
        this.favorite = favorite;
        this.version = version;
        this.postName = postName;
    }

    /**
     * Reads fields in the order writeToParcel writes them. Booleans travel as one byte, where any
     * nonzero value means true.
     */
    private Recipe(Parcel in) {
        id = in.readInt();
        name = in.readString();
        inApp = in.readByte() != 0;
        difficulty = in.readString();
        timeConsumptionUpper = in.readInt();
        timeConsumptionLower = in.readInt();
        preparationTime = in.readInt();
        portions = in.readFloat();
        portionsUnit = in.readString();
        description = in.readString();
        tips = in.readString();
        useIngredientGroups = in.readByte() != 0;
        portionsHelpText = in.readString();
        sponsored = in.readString();
        favorite = in.readByte() != 0;
        version = in.readInt();
        postName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are read back by position, so changing this order requires the same change in the
        // Parcel constructor.
        out.writeInt(id);
        out.writeString(name);
        out.writeByte((byte) (inApp ? 1 : 0));
        out.writeString(difficulty);
        out.writeInt(timeConsumptionUpper);
        out.writeInt(timeConsumptionLower);
        out.writeInt(preparationTime);
        out.writeFloat(portions);
        out.writeString(portionsUnit);
        out.writeString(description);
        out.writeString(tips);
        out.writeByte((byte) (useIngredientGroups ? 1 : 0));
        out.writeString(portionsHelpText);
        out.writeString(sponsored);
        out.writeByte((byte) (favorite ? 1 : 0));
        out.writeInt(version);
        out.writeString(postName);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDifficulty() {
        return difficulty;
    }

    public int getTimeConsumptionUpper() {
        return timeConsumptionUpper;
    }

    public int getTimeConsumptionLower() {
        return timeConsumptionLower;
    }

    public float getPortions() {
        return portions;
    }

    public String getPortionsUnit() {
        return portionsUnit;
    }

    public String getDescription() {
        return description;
    }

    public String getTips() {
        return tips;
    }

    public String getPortionsHelpText() {
        return portionsHelpText;
    }

    public String getSponsored() {
        return sponsored;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public int getVersion() {
        return version;
    }


    public String getPostName() {
        return postName;
    }
    
    /**
     * Only this object changes. No update task runs here, unlike updateFavorite.
     */
    public void setFavorite(boolean isFavorite) {
        this.favorite = isFavorite;
    }
    
    /**
     * Hands this recipe, the target flag and the ImageView to a new FavoriteUpdateTask and
     * executes it.
     */
    public void updateFavorite(Context context, boolean isFavorite, ImageView imageView) {
        new RecipeTable.FavoriteUpdateTask(context, this, isFavorite, imageView).execute();
    }
    
    /**
     * Registers the listener on the task before execute is called, so the listener is in place
     * before the task starts.
     */
    public void updateFavorite(Context context, boolean isFavorite, RecipeTable.FavoriteListener listener) {
        RecipeTable.FavoriteUpdateTask updateTask = new RecipeTable.FavoriteUpdateTask(context, this, isFavorite);
        updateTask.setListener(listener);
        updateTask.execute();
    }
    
    /**
     * Toggles the favorite status and reports the change.
     */
    public void toggleFavorite(TrackedScreen screen, ImageView imageView) {
        // The new value comes from the current flag and is not stored here. For example, with
        // favorite false, true is sent to both the update task and the analytics event.
        boolean isFavorite = !favorite;
        updateFavorite(screen.getActivity(), isFavorite, imageView);
        AnalyticsEvents.sendFavoriteEvent(screen, name, isFavorite);
    }
    
    /**
     * Unlike the screen overload, this one sends no analytics event.
     */
    public void toggleFavorite(Context context, RecipeTable.FavoriteListener listener) {
        updateFavorite(context, !favorite, listener);
    }

    public String getPostUrl() {
        // The result is whatever ServerApi.getFullUrl builds from the post name.
        return ServerApi.getFullUrl(postName);
    }
}
