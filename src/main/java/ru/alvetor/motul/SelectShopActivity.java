/*
 * Takes a list of team members and a list of shops, both passed as JSON intent extras, and shows
 * one member at a time so the user can assign that member a shop. The shop is picked through
 * cascading spinners: the chosen country fills regions, the region fills cities and the city fills
 * shop names, each step matching on the names chosen above it. Accept posts the current member's
 * id, role and matched shop id to the approval endpoint with the saved bearer token. A successful
 * reply advances to the next member and reloads the screen; after the last member, or on cancel,
 * the activity finishes.
 */
package ru.alvetor.motul;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import ru.alvetor.motul.model.NewTeamMember;
import ru.alvetor.motul.model.TeamShop;
import ru.alvetor.motul.rest.MotulApi;
import ru.alvetor.motul.rest.ServiceGenerator;

public class SelectShopActivity extends AppCompatActivity {

    ProgressDialog progressDialog;

    TextView family;
    TextView name;
    TextView patronymic;
    TextView birthday;
    ImageView photo;
    Spinner country;
    Spinner region;
    Spinner city;
    Spinner shop;

    ArrayAdapter<String> countryAdapter;
    ArrayAdapter<String> regionAdapter;
    ArrayAdapter<String> cityAdapter;
    ArrayAdapter<String> shopAdapter;

    /**
     * Sets remove repeated names. Because they are HashSets, spinner items do not follow the order
     * of teamShops.
     */
    Set<String> countries;
    Set<String> regions;
    Set<String> cities;
    Set<String> shops;
    Set<String> managers;

    Button acceptBut;
    Button cancelBut;

    /**
     * Index into members of the member on screen. It starts at 0 and grows only after a successful
     * approval.
     */
    int memberNumber;

    /**
     * Bearer token from preferences. If it is missing, the header sent is just "Bearer ".
     */
    String token;

    /**
     * Both lists are parsed from intent extras in onCreate before init runs. The spinner listeners
     * read teamShops, so they depend on it being filled.
     */
    ArrayList<NewTeamMember> members;
    ArrayList<TeamShop> teamShops;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_shop);

        SharedPreferences mSettings = getSharedPreferences("motul_settings", Context.MODE_PRIVATE);

        countries = new HashSet<>();
        regions = new HashSet<>();
        cities = new HashSet<>();
        shops = new HashSet<>();
        country = (Spinner) findViewById(R.id.country);
        region = (Spinner) findViewById(R.id.region);
        city = (Spinner) findViewById(R.id.city);
        shop = (Spinner) findViewById(R.id.shop);

        acceptBut = (Button) findViewById(R.id.accept);
        cancelBut = (Button) findViewById(R.id.cancel);

        country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Regions are rebuilt from the shops whose country equals the chosen country, with
                // repeats merged. For example, shops in countries A, A and B make A list the
                // regions of the first two. Giving the region spinner a new adapter resets its
                // selection, which cascades the change to cities and shops.
                regions.clear();
                for (int j  = 0; j < teamShops.size(); j++) {
                    if (teamShops.get(j).country.equals(countryAdapter.getItem(i))) {
                        regions.add(teamShops.get(j).region);
                    }
                    regionAdapter = new ArrayAdapter<>(SelectShopActivity.this, android.R.layout.simple_spinner_item, regions.toArray(new String[regions.size()]));
                    regionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    region.setAdapter(regionAdapter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        region.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Matching is by region name within the selected country.
                cities.clear();
                for (int j  = 0; j < teamShops.size(); j++) {
                    if (teamShops.get(j).region.equals(regionAdapter.getItem(i))
                            && teamShops.get(j).country.equals(country.getSelectedItem())) {
                        cities.add(teamShops.get(j).city);
                    }
                    cityAdapter = new ArrayAdapter<>(SelectShopActivity.this, android.R.layout.simple_spinner_item, cities.toArray(new String[cities.size()]));
                    cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    city.setAdapter(cityAdapter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Matching is by city name within the selected region and country, and shops are
                // listed by name.
                shops.clear();
                for (int j  = 0; j < teamShops.size(); j++) {
                    if (teamShops.get(j).city.equals(cityAdapter.getItem(i))
                            && teamShops.get(j).region.equals(region.getSelectedItem())
                            && teamShops.get(j).country.equals(country.getSelectedItem())) {
                        shops.add(teamShops.get(j).name);
                    }
                    shopAdapter = new ArrayAdapter<>(SelectShopActivity.this, android.R.layout.simple_spinner_item, shops.toArray(new String[shops.size()]));
                    shopAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    shop.setAdapter(shopAdapter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The first member is shown first.
        memberNumber = 0;
        name = (TextView) findViewById(R.id.name);
        family = (TextView) findViewById(R.id.family);
        patronymic = (TextView) findViewById(R.id.patronymic);
        birthday = (TextView) findViewById(R.id.birthday);
        photo = (ImageView) findViewById(R.id.photo);

        token = mSettings.getString("token", "");
        String membersJson = getIntent().getStringExtra("members");
        String teamShopsJson = getIntent().getStringExtra("teamShops");
        // A TypeToken is needed because generic list types are erased at runtime, so Gson could
        // not otherwise build NewTeamMember and TeamShop elements.
        members = new Gson().fromJson(membersJson, new TypeToken<ArrayList<NewTeamMember>>(){}.getType());
        teamShops = new Gson().fromJson(teamShopsJson, new TypeToken<ArrayList<TeamShop>>(){}.getType());

        acceptBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accept always acts on the member currently shown. The index moves on only in the
                // response callback.
                approveTeamMembers(members.get(memberNumber));
            }
        });
        cancelBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the screen without approving the remaining members.
                finish();
            }
        });

        // Runs only after members and teamShops are parsed, because init reads both.
        init();
    }

    /**
     * Rebuilds the country spinner from teamShops and fills the member fields for memberNumber. It
     * is called again for each new member.
     */
    private void init() {
        for (int i = 0; i < teamShops.size(); i++) {
            countries.add(teamShops.get(i).country);
        }
        countryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countries.toArray(new String[countries.size()]));
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        country.setAdapter(countryAdapter);
        NewTeamMember member = members.get(memberNumber);
        name.setText(member.getFirstName());
        family.setText(member.getLastName());
        patronymic.setText(member.getMiddleName());
        // The date is cleared first so a previous member's birthday does not stay on screen when
        // this member's year is 0.
        birthday.setText(null);
        if (member.getBirthDateYear() != 0) {
            // The date has no zero padding: day 5, month 3, year 1990 gives "5.3.1990".
            String birth = member.getBirthDateDay() + "." + member.getBirthDateMonth() + "." + member.getBirthDateYear();
            birthday.setText(birth);
        }

        // A non-empty avatar path is appended to the API host and loaded with Glide. A null or
        // empty path shows the dark stub image.
        if (!TextUtils.isEmpty(member.getAvatarUrl())) {
            String utlImage = "https://api.example" + member.getAvatarUrl();
            Glide.with(this)
                    .load(utlImage)
                    .crossFade()
                    .fitCenter()
                    .into(photo);
        } else {
            photo.setImageResource(R.drawable.dark_stub);
        }
    }

    private void approveTeamMembers(NewTeamMember member) {
        // The body carries userId, the role from the member's metadata and, if a match is found,
        // shopId.
        JsonObject jsonParams = new JsonObject();
        jsonParams.addProperty("userId", member.getId());
        jsonParams.addProperty("userRole", member.getMetaData().getUserRole());
        // Takes the shop with the selected name in the selected city, region and country. If there
        // is no match, shopId is left out of the body.
        for (int i = 0; i < teamShops.size(); i++) {
            if (teamShops.get(i).name.equals(shopAdapter.getItem(shop.getSelectedItemPosition()))
                    && teamShops.get(i).city.equals(city.getSelectedItem())
                    && teamShops.get(i).region.equals(region.getSelectedItem())
                    && teamShops.get(i).country.equals(country.getSelectedItem())) {
                jsonParams.addProperty("shopId", teamShops.get(i).getId());
                break;
            }
        }
        Log.e("jsonParams", "= " + jsonParams.toString());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonParams.toString());
        MotulApi motulApi = ServiceGenerator.createService(MotulApi.class);
        // The saved token goes in the authorization header. The reply body itself is not read;
        // only its status is checked.
        final Call<ResponseBody> response = motulApi.approveTeamMember("Bearer " + token, body);

        progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
        progressDialog.setMessage(getString(R.string.wait));
        // Cancelling the dialog cancels the call, and onFailure then sees isCanceled and shows no
        // alert.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (response != null) response.cancel();
            }
        });
        progressDialog.show();
        response.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> rawResponse) {
                if (progressDialog != null) progressDialog.dismiss();
                // An error status keeps memberNumber, so pressing accept again retries the same
                // member. Otherwise the next member is shown, or the activity finishes after the
                // last one.
                if (!rawResponse.isSuccessful()) {
                    Toast.makeText(SelectShopActivity.this, "Ошибка", Toast.LENGTH_SHORT).show();
                    return;
                }
                memberNumber++;
                if (memberNumber < members.size()) {
                    init();
                } else finish();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                if (progressDialog != null) progressDialog.dismiss();
                // The network-error alert appears only when the call failed without being
                // cancelled. After OK, memberNumber is unchanged, so accept retries the same
                // member.
                if (!call.isCanceled()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SelectShopActivity.this);
                    builder.setTitle("Ошибка")
                            .setMessage("Проверьте соединение с сетью")
                            .setCancelable(true)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
    }
}
