package dictionary.util;

import com.siemens.mp.io.File;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class StringUtilities {

	public Image[] createImageWord(String aWord){
		if(aWord == null){
			return null;
		}
		Image[] img = null;
		String[] str = divideString(aWord, ".");
		// A leading "1" marks the rest as katakana images and is not itself drawn, so "1.a.b"
		// gives two images from Katakana/ while "a.b" gives two from Font/.
		if(str[0].equals("1")){
			img = new Image[str.length - 1];
		}else{
			img = new Image[str.length];
		}
		try{
			if(str[0].equals("1")){
				for(int i = 1 ; i < str.length ; i++){
					img[i-1] = Image.createImage("Katakana/" + str[i] + ".png");
				}
			}else{
				for(int i = 0 ; i < str.length ; i++){
					img[i] = Image.createImage("Font/" + str[i] + ".png");
				}

			}
		}catch(Exception e){
			// 読み込めた画像までを返す
		}
		return img;
	}

	public void deleteFile(String fName){
		File anFile = null ;
		int check = -1;
		try{
			anFile = new File();
			// ファイルの存在確認
			check = File.exists(fName);
			// A negative result means the file is absent; the thrown exception is caught just
			// below, so the caller sees no error either way.
			if(check < 0){
                throw new IOException("Failed to open file '" + fName + "'");
			}
			File.delete(fName);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Two passes over the string: the first counts pieces to size the array, the second fills it.
	 * For "a..b" with "." this gives "a", "", "b"; for "a.b." it gives "a", "b", since a trailing
	 * separator adds no empty piece.
	 */
	public String[] divideString(String source , String separator){
		String[] result = null;
		int start = 0,end = 0,count = 0;
		String word = null;
		// 切れる箇所を見つける
		while(end >= 0){
			// 単語が抜け出す
			end = source.indexOf(separator , start);
			if(end >= 0){
				// 次の抜き出しの始まりを計算
				start = end + separator.length();
				// 数を調べる
				count++;
			}
		}
		// 最後に余った分を計算
		if(start < source.length()){
			count++;
		}
		// 配列を作成する
		result = new String[count];
		start = 0;
		end = 0;
		count = 0;
		// もう一度処理して
		while(end >= 0){
			end = source.indexOf(separator , start);
			if(end >= 0){
				result[count++] = source.substring(start, end);
				start = end + separator.length();
			}
		}
		// 余った分を処理
		if(start < source.length()){
			result[count] = source.substring(start);
		}
		return result;
	}

	/**
	 * @throws IOException
	 */
	public int getFileLength(String fName) throws IOException{
		InputStream io = null;
		StreamConnection conn = null;
		int length = 0 ;
		conn = (StreamConnection) Connector
				.open("file://" + fName, Connector.READ);
		try{
			io = conn.openInputStream();
			// The bytes read up to the end of the file are its length.
			byte[] buff = new byte[1024];
			int n = 0;
			// read returns -1 at end of stream, so an empty file yields 0.
			while((n = io.read(buff)) != -1){
				length += n;
			}
		}finally{
			if(io != null){
				io.close();
			}
			conn.close();
		}
		return length;
	}

	/**
	 * プロパティファイルから値を取り出す
	 */
	public String getMyProperties(String key){
		String properties = readFile("properties.txt");
		if(properties == null){
			return null;
		}
		// For "lang=en;size=2" and key "size", the entries are "lang=en" and "size=2", and the
		// value returned is "2". For "a=b=c", only "b" is returned.
		String[] entries = divideString(properties,";");
		String[] proper = null;
		for(int i = 0 ; i < entries.length ; i++){
			proper=divideString(entries[i],"=");
			if(proper.length > 0 && proper[0].equals(key)){
				// "key=" and "key" without '=' have an empty value
				return proper.length > 1 ? proper[1] : "";
			}
		}
		// null covers both a missing properties file and a key that no entry matches.
		return null;
	}

	public String readFile(String fName){
		File anFile = null ;
		int fileDesc = -1;
		int check = -1;
		byte[] buff = null;
		String str = null;
		try{
			anFile = new File();
			// ファイルの存在確認
			check = File.exists(fName);
			if(check < 0){
				return null;
			}
	        fileDesc = anFile.open(fName);
	        if (fileDesc < 0)
	        {
	            throw new IOException("Failed to open file '" + fName + "'");
	        }

	        int length = anFile.length(fileDesc);
	        buff = new byte[length];

	        anFile.read(fileDesc,buff,0,length);
	        // Bytes are decoded in the platform default charset.
	        str = new String(buff);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if (anFile != null){
					anFile.close(fileDesc);
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return str;
	}

	public void showAlert(Display display,Displayable displayable,String error){
		   // Alertオブジェクトを作成
	   Alert alert = new Alert("Error", error, null, AlertType.ERROR);

	   // アラートを表示して元の画面へ戻る
	   display.setCurrent(alert, displayable);
	}

	/**
	 * @throws IOException when the file cannot be written
	 */
	public void writeFile(String fName,String source) throws IOException{
		DataOutputStream out = null;
		StreamConnection conn = null;
		try{
		conn = (StreamConnection) Connector
		.open("file://" + fName, Connector.READ_WRITE);
		out = conn.openDataOutputStream();
		// Encoded in the platform default charset, matching how readFile decodes.
		byte[] data = source.getBytes();
		out.write(data, 0, data.length);
		out.flush();
		}finally{
			if(out != null){
				out.close();
			}
			if(conn != null){
				conn.close();
			}
		}
	}

}
