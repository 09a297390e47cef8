/*
 * Shows a promotion-terms screen inside the shared drawer shell of ProtoActivity. After the base
 * setup runs, it adds its own layout to the inherited content frame and locks the drawer closed.
 * It turns the toolbar icon into a back arrow and fills a vertical RecyclerView. The list holds
 * one header, ten identical promo entries and one footer, which PromoTermsAdapter renders.
 */
package ru.alvetor.motul;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import ru.alvetor.motul.adapter.PromoTermsAdapter;
import ru.alvetor.motul.model.Footer;
import ru.alvetor.motul.model.Header;
import ru.alvetor.motul.model.PromoItem;

public class PromoTermsActivity extends ProtoActivity{
	public static final String TAG = "PromoTermsActivity";
	RecyclerView promotionList;
	ArrayList<Object> promotionStorage;
	PromoTermsAdapter adapter;
	ImageView background;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come after super.onCreate, because frameLayout is only looked up there;
		// inflating into the frame keeps the base toolbar and drawer around this screen's content.
		getLayoutInflater().inflate(R.layout.activity_promo_terms, frameLayout);
		
		background = (ImageView)findViewById(R.id.background);
		Glide.with(this).load(R.drawable.blur).into(background);
		
		//toolbar
		
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //включаем кнопку навигации вверху (стрелку назад)
        // This replaces the drawer toggle's icon click; the base onBackPressed finishes the screen
        // because the drawer can never be open here.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	onBackPressed();
	        }
        });
        getSupportActionBar().setTitle("Условия акции");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorNavigation)));
		
		promotionList = (RecyclerView)findViewById(R.id.rv);
	
		// The resulting order is header at index 0, promo items at 1 to 10 and footer at 11; the
		// list is typed as Object, so the adapter must tell entries apart by their class.
		promotionStorage = new ArrayList<>(); //список для адаптера
		
		Header header = new Header();
		promotionStorage.add(header);
		
		for(int i=0; i<10; i++) {
			PromoItem promoItem = new PromoItem();
			promoItem.setTitle("Тормозная жидкость");
			promoItem.setDescription("RBF 600 FACTORY LINE");
			promoItem.setPoints(200);
			promoItem.setVolume(5);
			promotionStorage.add(promoItem);
		}
		
		Footer footer = new Footer();
		promotionStorage.add(footer);
		
		LinearLayoutManager llm = new LinearLayoutManager(this);
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		
		promotionList.setLayoutManager(llm);
		promotionList.setFocusable(false);
		
		adapter = new PromoTermsAdapter(this, promotionStorage);
		// The stable-ids flag has to be set before setAdapter, since RecyclerView throws once the
		// adapter has registered observers.
		adapter.setHasStableIds(true);
		promotionList.setAdapter(adapter);
	}
}
