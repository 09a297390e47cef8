/*
 * Shows one catalog product inside the shell that ProtoActivity provides: the layout is inflated
 * into the inherited frameLayout, the drawer is locked and the toolbar's navigation icon acts as
 * back. The product arrives as a JSON string in the launching intent, is parsed with Gson and
 * fills the text views once in onCreate, while Glide loads the blurred backdrop from resources and
 * the picture from the shop host.
 */
package ru.alvetor.motul;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;

import ru.alvetor.motul.model.CatalogItem;

/**
 * One catalog product, passed as JSON under "CatalogItem": title, description, content and
 * picture.
 */
public class CatalogDetailsActivity extends ProtoActivity {
    public static final String TAG = "CatalogDetailsActivity";

    ImageView background, image;
    TextView title, description, content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.activity_catalog_details, frameLayout);

        // Locked closed so the drawer cannot be swiped open here; the up arrow set next is the
        // only navigation, and its click goes to onBackPressed.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle("Каталог");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorNavigation)));

        background = (ImageView) findViewById(R.id.background);
        Glide.with(this).load(R.drawable.blur).into(background);

        image = (ImageView) findViewById(R.id.image);
        title = (TextView) findViewById(R.id.title);
        description = (TextView) findViewById(R.id.description);
        content = (TextView) findViewById(R.id.content);

        // The extra must hold a CatalogItem's JSON; the three text fields are set straight from
        // the parsed object.
        CatalogItem item = new Gson().fromJson(getIntent().getStringExtra("CatalogItem"), CatalogItem.class);
        title.setText(item.getTitle());
        description.setText(item.getDescription());
        content.setText(item.getContent());
        // The picture path is on the same host as in CatalogAdapter's list.
        Glide.with(this)
                .load("https://shop.example" + item.getImage())
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .crossFade()
                .fitCenter()
                .into(image);
    }
}
