package dictionary.util;

import dictionary.RecordInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class RecordUtilities {

	/**
	 * @param value　符号あり数値情報
	 * @return 符合無し数値情報
	 */
	public int toUnsigned(byte value){
		if (value < 0) {
            // Maps a signed byte to 0..255, so -1 gives 0x100 + (-1) = 255 and positive values
            // pass through.
            return 0x100 + value;
        } else {
            return value;
        }
	}

	public String changeNormalCharacter(String aWord){
		// byte型配列へ変換
		byte[] result = aWord.getBytes();
		for(int i = 0 ; i < result.length ; i++){
			// Only ASCII 'A' to 'Z' (0x41 to 0x5A) are lowered by adding 0x20; all other bytes are
			// left as they are.
			if(result[i] >= 0x41 && result[i] <= 0x5A){
				result[i] = (byte)(result[i] + 0x20);
			}
		}
		return new String(result);
	}

	public int convertInt (byte[] bytes, int offset) {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            // Big-endian over bytes[offset] to bytes[offset+3], so {0x00,0x00,0x01,0x02} gives
            // 258; at least four bytes must follow offset.
            result = result << 8 | toUnsigned(bytes[offset++]);
        }
        return result;
    }

	/**
	 * @param source　分割元の文字列
	 * @param separator　区切り文字列
	 */
	public String[] divideString(String source , String separator){
		String[] result = null;
		// The first pass only counts pieces so the array can be sized; the second pass fills it.
		// Adjacent separators give an empty piece and a trailing separator adds none, so "a..b"
		// gives {"a","","b"} and "a.b." gives {"a","b"}.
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
		// Reset so the second pass walks the same positions as the counting pass.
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
	 * @param key　取り出したい文字
	 */
	public String getInfo(String fName,String key){
		DataInputStream in = null;
		StreamConnection conn = null;
		byte[] buff = null;
		String str = null ;
		String result = null ;
		int bufferSize = 2048;
		int length = 0  ,multi = 0 ,odd = 0 ,entryStart = 0 ,entryEnd = 0;
		try{
			// ファイルを開く
			conn = (StreamConnection) Connector
			.open("file://" + fName, Connector.READ);
			// ファイルからデータを取り出す
			in = conn.openDataInputStream();
            // ファイルの長さを取得
            length = in.available() ;
            // ファイルの分割数を計算
            multi = length / bufferSize ;
            // 余りの値を計算
            odd = length % bufferSize ;
			// Reads the file in 2048-byte chunks, with the remainder as the last chunk, so 5000
			// bytes are read as 2048, 2048 and 904.
			for(int i =0 ; i <= multi ; i++){
				// のこりの処理
				if(multi == 0){
	            	// すべてを一度に処理
	            	buff = new byte[length] ;
				}else if(i < multi){
					// 最後の前まで処理
	            	// 最後の前まではbufferSizeの大きさの配列を作る。
	            	buff = new byte[bufferSize];
				}else{
					// 最後の部分
	            	buff = new byte[odd];
				}
				// データを読み込む
				in.read(buff, 0, buff.length);
				// 文字列に変換; the text from the last '*' of the chunk before is kept in front, so an
				// entry that runs over the chunk boundary is read whole
				str = (str == null ? "" : str.substring(Math.max(0, str.lastIndexOf('*')))) + new String(buff);
				// 該当する文字を探す
				entryStart = str.indexOf("*" +key + ";");
				if(entryStart >= 0){
					entryEnd = str.indexOf("*", entryStart + 1);
					// An entry not closed in this chunk is read with the next one.
					if(entryEnd < 0){
						continue;
					}
					// The result keeps the key and its ';', so with key "abc" the text "*abc;xyz*"
					// gives "abc;xyz". A match in a later chunk replaces an earlier one.
					result =str.substring(entryStart + 1, entryEnd);
				}else{
					continue;
				}
			}
		}catch(Exception ex){
			// On any failure, whatever was found so far is returned, which may be null.
			ex.printStackTrace();
		}finally{
			try{
				if(in != null){
					in.close();
				}
				if(conn != null){
					conn.close();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// メモリ解放
		str = null ;
		System.gc();
		return result;
	}

	/**
	 * @param fileName ファイル名
	 * @param aKey　基準値　カタカナ二文字以下　or 英数字
	 * @param pos　ファイルの読み取り開始位置
	 * @throws IOException
	 */
	public Vector getList(String fileName,String aKey,int pos) throws IOException{
		DataInputStream in = null;
		StreamConnection conn = null;
		conn = (StreamConnection) Connector
		.open("file://" + fileName, Connector.READ);
		try{
			in = conn.openDataInputStream();
			String word = null;
			// Only the first two characters are looked up in index1.idx; the full key is matched
			// against the data lines below.
			if(aKey.length() > 2){
				word = aKey.substring(0, 2);
			}else{
				word = aKey;
			}
			// Vectorクラスのインスタンスを生成
			Vector vector = new Vector();
			int index =	getMyIndex("index1.idx", word, 0);
			// indexの場所不明
			if(index < 0){
				// null means the prefix is not in the index, while an empty Vector means nothing
				// matched.
				return null ;
			}
			// index1.idxにあるポインター値を基に移動
			in.skipBytes(pos + index);
			RecordInfo info = null ;
			int skipbyte = 0 ,bufferSize = 2048;
			byte[] source = null;
			String str = null ;
			// ファイルの長さを取得
	        int length = in.available();
	        //ファイルを分割　最大１０回
	        int multi = length / bufferSize;
	        // At most 10 full chunks plus one more are scanned, so no more than 11 × 2048 bytes.
	        if(multi > 10){
	        	multi = 10 ;
	        }
	    	// ID用変数
	        int h = 0 ;
			byte[] id = new byte[4];
			String name = null;
			boolean found =false ;
			for(int k = 0 ;k < multi + 1;k++){
				int lineStart = 0 ;
				int lineEnd = 0;
				// 最後の部分
				if(k == multi + 1){
					source = new byte[(length - skipbyte + pos) % bufferSize];
				}else{
					// 検索するファイルの部分を取得する配列を作成する
					source = new byte[bufferSize];
				}
				// 読み取り位置へ移動
	        	in.reset();
				// Each chunk is read again from the start of the stream, at the data offset plus the
				// bytes already consumed.
				in.skipBytes(skipbyte + pos + index);
				// 2048バイトの大きさのデータを読み出す
				in.read(source,0,source.length);
				h = 0 ;
				if(source.length == bufferSize){
					// 途中で切れた行の処理
					for(h = source.length - 1 ; h > 0 ; h--){
						// The chunk is cut at its last CRLF, so a line split across chunks is read
						// whole in the next chunk.
						if(source[h] == 0x0A && source[h - 1] == 0x0D){
							// 改行の手前まで
							h--;
							skipbyte += h;
							break;
						}
					}
				}else{
					// 最後のデータを読み込む
					h = source.length - 1;
				}

				// 文字列へ変換
				str = new String(source,0,h);
				// Any positive value is enough to enter the loop.
				lineStart = 2;
				lineEnd = 0;
				while(lineStart > 0){
					lineStart = str.indexOf('\n'+aKey,lineEnd);
					if(lineStart >= 0){
						// 候補あり
						found = true ;
						lineEnd = str.indexOf(10,lineStart+1);
				    	// 該当部分が存在しなかった処理
				    	if(lineEnd < 0){
				    		// the line cut at the chunk's end is read whole with the next chunk
				    		skipbyte -= h - lineStart;
				    		break;
				    	}
				    	// A record line is the name followed by 4 ID bytes, then CR; the leading '\n'
				    	// and the trailing CR are dropped.
				    	word = str.substring(lineStart+1, lineEnd - 1);
				    	name = word.substring(0, (word.length() - 4));
				    	// the ID's bytes as read, not the text's bytes in the default charset
				    	System.arraycopy(source, lineEnd - 5, id, 0, 4);
						info = new RecordInfo();
						info.setID(convertInt(id, 0));
						info.setName(name);
						vector.addElement(info);
						// 50個溜まったら終了させる
						if(vector.size() == 50){
							return vector;
						}
					}else{
						// Once a hit has been seen, the first miss ends the search; hits that reach
						// the chunk's end go on in the next chunk.
						if(found == true){
							return vector;
						}
					}
					lineStart++;
					lineEnd = lineStart ;
				}
			}
			str = null ;
			return vector;
		}finally{
			// リソースの解放
			if(in != null){
				in.close();
			}
			conn.close();
		}
	}

	/**
	 * @param fileName　検索するファイル名 index1.idx
	 * @param aKey 捜し物
	 * @param pos ファイルポインタ
	 * @throws IOException
	 */
	private int getMyIndex(String fileName,String aKey,int pos) throws IOException{
		DataInputStream in = null;
		StreamConnection conn = null;
		conn = (StreamConnection) Connector
		.open("file://" + fileName, Connector.READ);
		try{
			in = conn.openDataInputStream();
			in.skipBytes(pos);
			int h = 0,n = 0 ,skipByte = 0  ,index = 0;
			byte[] id = new byte[4];
			String str = null;
			byte[] buff = new byte[128];
			// ファイルの長さを取得
	        int length = in.available();
	        //ファイルを分割
	        int multi = length / 2048;

			for(h = 0 ;h < multi + 1;h++){
				// 最後の部分
				if(h == multi + 1){
					buff = new byte[length - skipByte];
				}else{
					buff = new byte[2048];
				}

				// 検索するファイルの部分を取得する配列を作成する
				in.read(buff, 0,buff.length);
				for(n = buff.length - 1 ; n > 0 ; n--){
					if(buff[n] == 0x0A && buff[n-1] == 0x0D){
						n--;
						break;
					}
				}
				str = new String(buff,0,n);
				// カタカナとの位置確認
				index = str.indexOf('\n'+aKey);
				// 加算　ファイルのPointer
				skipByte += n;
				if(index >= 0){
					// ID取得
					System.arraycopy(buff, index + 3, id, 0, 4);
					// 見つかった位置を計算
					return convertInt(id, 0);
				}else{
					in.reset();
					in.skipBytes(skipByte + pos);
				}
			}
			// 存在しない場合
			return -1;
		}finally{
			// リソースの解放
			if(in != null){
				in.close();
			}
			conn.close();
		}
	}

	/**
	 * @throws IOException
	 */
	public String getStringFromFile(String fileName,int anID,String separator) throws IOException{
		String result = null;
		DataInputStream in = null;
		StreamConnection conn = null;
		conn = (StreamConnection) Connector
		.open("file://" + fileName, Connector.READ);
		try{
			in = conn.openDataInputStream();
			// anID is a byte offset; at most 2048 bytes from it are read, and the text is cut before
			// the first separator.
			byte[] data = new byte[2048];
			// データを読み取る場所へ移動
			in.skipBytes(anID);
			// データを読み出す
			in.read(data, 0, data.length);
			// 文字列へ変換
			String str = new String(data);
			// 初めの区切り文字列を探す
			int idx = str.indexOf(separator);
			if(idx >= 0){
				result = str.substring(0,idx);
			}else{
				result = str;
			}
			data = null;
			str = null;
		}finally{
			// リソースの解放
			if(in != null){
				in.close();
			}
			conn.close();
		}
		System.gc();
		return result ;
	}

}
