/*
 * Base activity for screens that share a toolbar, a navigation drawer and a content frame. In
 * onCreate it sets the common layout, finds the shared views, makes itself the click listener for
 * each menu entry and restores the saved user from preferences; with no saved user it opens
 * registration instead. Subclasses call super.onCreate first, then inflate their own layout into
 * frameLayout and use the package-visible fields. Menu clicks compare the runtime class's simple
 * name to avoid reopening the current screen, and selectMenu uses the same names to highlight it.
 * Two async server calls refresh badge flags in the drawer, at creation and whenever the drawer
 * opens.
 */
package ru.alvetor.motul;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Response;

import ru.alvetor.motul.model.MyteamIndicator;
import ru.alvetor.motul.model.PriceMonitoringIndicator;
import ru.alvetor.motul.model.User;
import ru.alvetor.motul.rest.MotulApi;
import ru.alvetor.motul.rest.ServiceGenerator;

public class ProtoActivity extends AppCompatActivity implements View.OnClickListener{
	//в ProtoActivity объявлены переменные, которые используются в наследниках 
	Toolbar toolbar;
	DrawerLayout drawerLayout;
	ActionBarDrawerToggle drawerToggle;
	NavigationView navigationView;
	FrameLayout frameLayout; //для контента, будет в каждой из активитей
	TextView nameTxt, familyTxt, toolbar_title, pointsTxt, teamFlag, priceMonitorFlag;
	LinearLayout errorLayout; //основной layout отсутствия интернета. Внутри frameLayout
	TextView repeat;
	ProgressBar progressBar; //внутри frameLayout!
	/**
	 * Preferences file holding "token", "refresh_token" and the user as JSON under "user"; logout
	 * removes all three.
	 */
	SharedPreferences mSettings;
	/**
	 * Stays null when no user JSON is stored; otherwise it is parsed once per onCreate and read by
	 * updatePoints and subclasses.
	 */
	public User user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set before any findViewById below, or every lookup returns null.
		setContentView(R.layout.layout_base); //трудно модифицируемый базовый макет
		
		mSettings = getSharedPreferences("motul_settings", Context.MODE_PRIVATE);
		
		//поиск уникальных элементов для использований в дочерних Activity
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		navigationView = (NavigationView)findViewById(R.id.navigation);
		pointsTxt = (TextView)findViewById(R.id.points);
		nameTxt = (TextView)findViewById(R.id.name);
		familyTxt = (TextView)findViewById(R.id.family);
		teamFlag = (TextView)findViewById(R.id.teamFlag);
		priceMonitorFlag = (TextView) findViewById(R.id.priceMonitorFlag);
		//обработчики следует навесить для все
		findViewById(R.id.dashboard).setOnClickListener(this);
		findViewById(R.id.addSale).setOnClickListener(this);
		findViewById(R.id.priceMonitoring).setOnClickListener(this);
		findViewById(R.id.gifts).setOnClickListener(this);
		findViewById(R.id.catalog).setOnClickListener(this);
		findViewById(R.id.nav_header).setOnClickListener(this); //шапка навигации
		findViewById(R.id.team).setOnClickListener(this);
		findViewById(R.id.profile).setOnClickListener(this);
		findViewById(R.id.help).setOnClickListener(this);
		findViewById(R.id.messages).setOnClickListener(this);
		findViewById(R.id.exit).setOnClickListener(this);
		
		// The token is read with an empty default and is final so the drawer callback can capture
		// it for later refreshes.
		final String token = mSettings.getString("token", "");
		getNotApprovedUsersNum(token);
		
		// Each time the drawer opens, both indicators are fetched again, so the badges follow
		// server state rather than the state at creation.
		ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer){
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
			}
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				getNotApprovedUsersNum(token);
				getPriceMonitoringIndicator(token);
			}
		};
		drawerLayout.addDrawerListener(actionBarDrawerToggle); //обработчик нажатия
		
		//основной фрейм для контента
		frameLayout = (FrameLayout)findViewById(R.id.content_frame);
		errorLayout = (LinearLayout)findViewById(R.id.errorLayout); //расположен внутри фрейма
		progressBar = (ProgressBar)findViewById(R.id.progressBar); //расположен внутри фрейма
		repeat = (TextView)findViewById(R.id.repeat); //расположен внутри фрейма
		
		// setSupportActionBar has to run before the getSupportActionBar calls, which would
		// otherwise return null.
		setSupportActionBar(toolbar); //для того, чтобы иконка бургера появилась в активити. Без этого работать не будет
		getSupportActionBar().setElevation(0);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		toolbar_title = (TextView)findViewById(R.id.toolbar_title);
		
		//эти данные будут использоваться в дочерних Activity
		String userJson = mSettings.getString("user", "");
		if(!userJson.isEmpty()){
			user = new Gson().fromJson(userJson, User.class);
			//в шапке меню
			nameTxt.setText(user.getFirstName());
			familyTxt.setText(user.getLastName());
			// Renders approved and not approved points separated by a slash, e.g. 150 and 30 give
			// "150 / 30".
			String pointsString = user.getApprovedPoints() + " / " + user.getNotApprovedPoints();
			pointsTxt.setText(pointsString);
			// The team entry is hidden only when the role list has exactly one entry equal,
			// ignoring case, to shop_assistant; roles ["shop_assistant", "manager"] keep it
			// visible.
			if(user.getRole()!=null&&user.getRole().size()==1&&user.getRole().get(0).equalsIgnoreCase("shop_assistant")) {
				findViewById(R.id.team).setVisibility(View.GONE);
			}
		}else{
			// finish() does not return early: selectMenu below and the subclass's own onCreate
			// still run, with user left null.
			startActivity(new Intent(getApplicationContext(), RegistrationActivity.class));
			finish();
		}
		selectMenu();
	}
	
	//для дочерних Activity
	public void clickMenu(){	//закрыть меню после нажатия на пункт
		if(drawerLayout!=null&&drawerLayout.isDrawerOpen(GravityCompat.START))
			drawerLayout.closeDrawers();
	}
	
	/**
	 * Returns true whenever the system reports an active network, without checking that it
	 * actually reaches the server.
	 */
	protected boolean isNetworkConnected() {
    	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	return (cm.getActiveNetworkInfo() != null);
	}
	
	//обработчик нажатия кнопки Back - закрыть левое меню
	@Override
	public void onBackPressed() {
		// The first back press only closes an open drawer; the next one falls through to the
		// default behaviour.
		if(drawerLayout!=null&&drawerLayout.isDrawerOpen(GravityCompat.START)){
			drawerLayout.closeDrawers();
		}else{
			super.onBackPressed();
		}
	}
	
	/**
	 * Re-renders the header points from the in-memory user, so changes a subclass makes to user
	 * appear on each onResume.
	 */
	public void updatePoints(){
		if(user!=null&&pointsTxt!=null){
			String pointsString = user.getApprovedPoints() + " / " + user.getNotApprovedPoints();
			pointsTxt.setText(pointsString);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		updatePoints();
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	}
	
	/* Обработчик (слушатель событий) нажатий на из меню */
	@Override
	public void onClick(View v) {
		Context context = getApplicationContext();
		// For each screen entry, the target is started and the current activity finished, unless
		// the runtime class already is that screen; then only the drawer closes. For example,
		// tapping Team inside TeamActivity just closes the menu.
		switch (v.getId()) {
			// The drawer header and the dashboard entry both lead to DashboardActivity.
			case R.id.nav_header: if(!getClass().getSimpleName().equals("DashboardActivity")) {startActivity(new Intent(context, DashboardActivity.class)); finish();} clickMenu(); break;
			case R.id.dashboard: if(!getClass().getSimpleName().equals("DashboardActivity")) {startActivity(new Intent(context, DashboardActivity.class)); finish();} clickMenu(); break;
			case R.id.addSale: if(!getClass().getSimpleName().equals("AddSaleActivity")) {startActivity(new Intent(context, AddSaleActivity.class)); finish();} clickMenu(); break;
			case R.id.priceMonitoring: if(!getClass().getSimpleName().equals("PriceMonitoringActivity")) {startActivity(new Intent(context, PriceMonitoringActivity.class)); finish();} clickMenu(); break;
			case R.id.team: if(!getClass().getSimpleName().equals("TeamActivity")) {startActivity(new Intent(context, TeamActivity.class)); finish();} clickMenu(); break;
			case R.id.gifts: if(!getClass().getSimpleName().equals("GiftsActivity")) {startActivity(new Intent(context, GiftsActivity.class)); finish();} clickMenu(); break;
			case R.id.catalog: if(!getClass().getSimpleName().equals("CatalogActivity")) {startActivity(new Intent(context, CatalogActivity.class)); finish();} clickMenu(); break;
			case R.id.messages: if(!getClass().getSimpleName().equals("MessagesActivity")) {startActivity(new Intent(context, MessagesActivity.class)); finish();} clickMenu(); break;
			case R.id.profile: if(!getClass().getSimpleName().equals("ProfileActivity")) {startActivity(new Intent(context, ProfileActivity.class)); finish();} clickMenu(); break;
			case R.id.help: if(!getClass().getSimpleName().equals("HelpActivity")) {startActivity(new Intent(context, HelpActivity.class)); finish();} clickMenu(); break;
			// Exit only opens the confirmation dialog; navigation happens in its positive button.
			case R.id.exit: showExitDialog(); clickMenu(); break;
		}
	}
	
	public void showExitDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage("Вы действительно хотите выйти из аккаунта?!");
		alert.setTitle("Выйти");
		// Non-cancelable, so back or an outside tap cannot dismiss it; only "Да" or "Нет" closes
		// it.
		alert.setCancelable(false);
		alert.setPositiveButton("Да", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				SharedPreferences.Editor editor = mSettings.edit();
				editor.remove("refresh_token");
				editor.remove("token");
				editor.remove("user");
				// apply() writes asynchronously; the in-memory removal is seen at once by the
				// registration screen started next.
				editor.apply();
				Intent intent = new Intent(getApplicationContext(), RegistrationActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});
		
		alert.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				//закрыть диалоговое окно
			}
		});
		alert.show();
	}
	
	/**
	 * Highlights the current screen's entry by its class's simple name; a renamed or new subclass
	 * needs its string added here and in onClick, and unmatched names highlight nothing.
	 */
	private void selectMenu(){
		switch (getClass().getSimpleName()) {
			case "DashboardActivity": findViewById(R.id.dashboard).setBackgroundResource(R.color.colorMenuSelected); break;
			case "AddSaleActivity": findViewById(R.id.addSale).setBackgroundResource(R.color.colorMenuSelected); break;
			case "PriceMonitoringActivity": findViewById(R.id.priceMonitoring).setBackgroundResource(R.color.colorMenuSelected); break;
			case "GiftsActivity": findViewById(R.id.gifts).setBackgroundResource(R.color.colorMenuSelected); break;
			case "TeamActivity": findViewById(R.id.team).setBackgroundResource(R.color.colorMenuSelected); break;
			case "CatalogActivity": findViewById(R.id.catalog).setBackgroundResource(R.color.colorMenuSelected); break;
			case "ProfileActivity": findViewById(R.id.profile).setBackgroundResource(R.color.colorMenuSelected); break;
			case "HelpActivity": findViewById(R.id.help).setBackgroundResource(R.color.colorMenuSelected); break;
			case "MessagesActivity": findViewById(R.id.messages).setBackgroundResource(R.color.colorMenuSelected); break;
		}
	}
	
	public void getNotApprovedUsersNum(String token){
		MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
		// The token is sent as a Bearer authorization header; a fresh service is built on each
		// call.
		Call<MyteamIndicator> response = motulApi.getNotApprovedUsersNum("Bearer " + token);
		response.enqueue(new retrofit2.Callback<MyteamIndicator>() {
			@Override
			public void onResponse(Call<MyteamIndicator> call, Response<MyteamIndicator> rawResponse) {
			     try {
				     // The team badge shows only when the body is present and its count is above
				     // zero; an empty body or a zero count hides it.
				     if(rawResponse.body()!=null&&rawResponse.body().getNotApprovedUsersNum()>0&&teamFlag!=null){
					     teamFlag.setVisibility(View.VISIBLE);
				     } else {
					     teamFlag.setVisibility(View.GONE);
				     }
			     } catch (Exception e) {
				     // Exceptions here are only printed, and the badge keeps its previous
				     // visibility.
				     e.printStackTrace();
			     }
			}
			
			@Override
			public void onFailure(Call<MyteamIndicator> call, Throwable throwable) {
			}
		});
	}
	
	public void getPriceMonitoringIndicator(String token){
		MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
		Call<PriceMonitoringIndicator> response = motulApi.getPriceMonitoringIndicator("Bearer " + token);
		response.enqueue(new retrofit2.Callback<PriceMonitoringIndicator>() {
			@Override
			public void onResponse(Call<PriceMonitoringIndicator> call, Response<PriceMonitoringIndicator> rawResponse) {
				try {
					// The price-monitoring badge shows only when the body reports isTaskAvailable;
					// otherwise it is hidden.
					if(rawResponse.body()!=null&&rawResponse.body().isTaskAvailable&&priceMonitorFlag!=null){
						priceMonitorFlag.setVisibility(View.VISIBLE);
					} else {
						priceMonitorFlag.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Call<PriceMonitoringIndicator> call, Throwable throwable) {
			}
		});
	}
}
