/*
 * Shows a splash screen and drives the app's startup loading. loadView builds a centred logo and a
 * horizontal progress bar at the bottom, then themes both once the configuration has loaded.
 * loadUpdates chains the routing info, configuration, language and resource loads, moving the bar
 * to 5, 10 and 15 and then from 20 to 100 as resources download. After the resources are loaded,
 * load replaces the main activity with AppViewActivity.
 */
package com.dravato.vnp2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

import manage.ApiUtils;
import manage.Resources;
import manage.Utility;
import manage.components.RelativeHelper;
import manage.gui.UIView;

public class Updater extends UIView {

    ImageView splash_main;
    ProgressBar progress;
    ArrayList tabs;
    HashMap temp_response;
    String tmp_timestamp;
    ArrayList<HashMap<String,String>> resources;
    int allDownload;

    public Updater(Context context) {
        super(context);
    }


    @Override
    public void loadView() {
        super.loadView();

        this.setBackgroundColor( Color.WHITE );

        splash_main = new ImageView( getContext() );

        splash_main.setLayoutParams( new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT ) );

        // The logo box is 80% of the screen width and 30% of its height, centred. FIT_CENTER keeps
        // the image's aspect ratio inside that box.
        RelativeHelper.setSize( splash_main, Utility.getScreenPercentWidth( 0.8f ), Utility.getScreenPercentHeight( 0.3f ), true);
        RelativeHelper.center( splash_main );
        splash_main.setScaleType( ImageView.ScaleType.FIT_CENTER );

        addView( splash_main );

        progress = new ProgressBar(
                getContext(),
                null,
                android.R.attr.progressBarStyleHorizontal
        );

        RelativeLayout.LayoutParams p_progress = new RelativeLayout.LayoutParams( Utility.getScreenPercentWidth( 0.8f ), RelativeLayout.LayoutParams.WRAP_CONTENT );
        p_progress.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        p_progress.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // The bottom margin is 20% of the screen height. For example, on a 2000 px tall screen the
        // bar sits 400 px above the bottom edge.
        p_progress.setMargins( (int)Utility.convertDpToPx(20),0,(int)Utility.convertDpToPx(20), (int)( Utility.getScreenHeight( getContext() ) * 0.2 ) );

        progress.setLayoutParams( p_progress );
        progress.setProgress( 0 );
        addView( progress );

        // The splash image comes from downloaded resources when one named "splashscreen" exists,
        // and otherwise from the bundled startlogo. Background and bar colours change only when
        // their theme keys are present.
        Configuration.shared.loadConfiguration((data)->{

            if ( Resources.shared.existsImage( "splashscreen") )
                splash_main.setImageDrawable( Resources.shared.getImage( "splashscreen") );
            else
                splash_main.setImageResource( R.drawable.startlogo );

            Utility.Log( "COLOR: " + ApiUtils.getString( Configuration.shared.theme.get("color_splashscreen_background") ) );

            if ( Theme.get("color_splashscreen_background") != null  ) {
                setBackgroundColor(Theme.color("color_splashscreen_background"));
            }

            if ( Theme.get("color_splashscreen_progress") != null ) {
                // The bar is used in determinate mode through setProgress, so its progress
                // drawable is tinted.
                progress.getProgressDrawable().setColorFilter( Theme.color("color_splashscreen_progress"), PorterDuff.Mode.MULTIPLY);
            }

        }, true );

    }

    public void loadUpdates(){

        Utility.Log( "LOAD UPDATES" );

        // Resource download fills the progress range from 20 to 100
        Resources.shared.updateCallback = (percent) -> {
            Utility.Log( "PERCENTAGE " + percent );
            // Multiplying before dividing keeps integer precision. For example, 50 percent gives
            // 20 + 4000/100 = 60, and 100 percent gives exactly 100.
            progress.setProgress( 20 + ( ( 80 * percent.intValue() ) / 100 ) );
        };


        // Each load starts only inside the previous one's callback, so the order routing,
        // configuration, language, resources is fixed. The values passed to the callbacks are
        // ignored.
        Configuration.shared.getAppRoutingInfo((status)-> {
            progress.setProgress( 5 );
            Configuration.shared.loadConfiguration((data)-> {
                progress.setProgress( 10 );
                Configuration.shared.loadLanguage((language)-> {
                    progress.setProgress( 15 );
                    Configuration.shared.loadResources((data2)->{
                        load();
                    });
                });

            });
        });
    }

    public void load(){
        // The activity switch is posted to the main activity's UI thread.
        Utility.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The current main activity is kept in tmp before AppViewActivity starts.
                // Finishing that instance removes the splash from the back stack.
                Activity tmp = Utility.mainActivity;
                Utility.mainActivity.startActivity( new Intent(Utility.mainActivity, AppViewActivity.class) );
                tmp.finish();
            }
        });
    }


}
