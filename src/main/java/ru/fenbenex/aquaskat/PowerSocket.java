/*
 * Plain holder of one socket's readings: relay voltage text, relay and socket state codes, maximum
 * and minimum voltage limits as strings, and a float U. All of these are public fields with no
 * logic around them. The named int constants give codes for battery state (0 to 2) and charge mode
 * (1 to 4). n is static, so all instances share one value.
 */
package ru.fenbenex.aquaskat;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

 public class PowerSocket { 
	public String relayVolt;
	public int stateReley;
	public int statePowerSocket;
	public String PowerSocketLimitMaxVoltage;
	public String PowerSocketLimitMinVoltage;
	public float U;
	private LinearLayout Lay;
	public static int n=0;
//-------------------------------------------------------------------------------------------------------------------------
 	private TextView mUp,mCap,mIp,mTime;
 	private ImageView mACB_icon;

	public PowerSocket(){
	
 	}
	
	public static final int NONACB = 0;                                 	//без аккумулятора
	public static final int NUMBERACBCELL = 0;                      		//количество ячеек в аккумуляторе	
//---------------------- Состояние аккумуляторов -------------------------	
	public static final int ACB_BAD = 1;
	public static final int ACB_GOOD = 2;
	public static final int ACB_INFINITE = 0;	
//-------------------------- Состояние зарядки ---------------------------
	public static final int CHARGE_1_MODE = 1;	
	public static final int DISCHARGE_MODE = 2;	
	public static final int CHARGE_2_MODE = 3;
	public static final int END_MODE = 4;	
   }
