/*
 * Holds one string set through setSecret and writes it, encrypted, to a file in the multiplayer
 * history directory. The key comes from CryptoUtil.sha256 over the app version time as text and
 * that same text reversed. save swallows every exception, so a failed derive, encrypt or write
 * never reaches the caller.
 */
package app.multiplayer;

import java.io.File;
import java.security.NoSuchAlgorithmException;

import app.core.StorageDirs;
import app.map.AppSettings;
import app.map.AppUtils;
import app.map.CryptoUtil;

public class MyGamesStore {
	private String secret;
	
	private final byte[] deriveKey() throws NoSuchAlgorithmException{
		StringBuilder builder = new StringBuilder();
		builder.append(AppSettings.getInstance().getAppVersionTime());
		byte[] keyBytes1 = builder.toString().getBytes();
		// StringBuilder.reverse changes the builder in place, which is why the forward bytes are
		// taken first.
		byte[] keyBytes2 = builder.reverse().toString().getBytes();
		return CryptoUtil.sha256(keyBytes1, keyBytes2);
	}
	
	public MyGamesStore(){
		
	}
	
	private File getGamesFile(){
		return new File(StorageDirs.getInstance().getMultiplayerHistoryDir(), "multiplayer_my_games.json");
	}
	
	public void save(){
		try{
			byte[] keyBytes = deriveKey();
			String encrypted = CryptoUtil.encryptString(keyBytes, secret);
			AppUtils.writeFile(getGamesFile(), encrypted);
		}
		catch(Exception ex){
			// ignore failures
		}
	}
	
	public void setSecret(String secret){
		this.secret = secret;
	}
}
