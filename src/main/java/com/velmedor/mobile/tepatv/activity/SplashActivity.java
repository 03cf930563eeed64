package com.velmedor.mobile.tepatv.activity;

import android.content.Intent;

import com.velmedor.mobile.tepatv.R;
import com.daimajia.androidanimations.library.Techniques;
import com.viksaa.sssplash.lib.activity.AwesomeSplash;
import com.viksaa.sssplash.lib.model.ConfigSplash;

public class SplashActivity extends AwesomeSplash {

    @Override
    public void initSplash(ConfigSplash configSplash) {
        try {
        	Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        configSplash.setBackgroundColor(R.color.color_grey); //any color you want form colors.xml
        configSplash.setAnimCircularRevealDuration(2000); //int ms
        configSplash.setRevealFlagX(3);
        configSplash.setRevealFlagY(1);
        
        //Customize Logo
        configSplash.setLogoSplash(R.drawable.tepatv_small); //or any other drawable
        configSplash.setAnimLogoSplashDuration(1000); //int ms
        configSplash.setAnimLogoSplashTechnique(Techniques.FadeInDown); //choose one form Techniques
        
        //Customize Title
        configSplash.setTitleSplash(getString(R.string.splash_ott));
        configSplash.setTitleTextColor(R.color.colorWhite);
        configSplash.setTitleTextSize(22f); //float value
        configSplash.setAnimTitleDuration(1250);
        configSplash.setAnimTitleTechnique(Techniques.Landing);
        configSplash.setTitleFont("font/nunitoregular.ttf"); //provide string to your font located in assets
    }

    @Override
    public void animationsFinished() {
        //transit to another activity here
    	
    	try {
    		Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
    	Intent i = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(i);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
    
    @Override
    public void onBackPressed() {}

}
