/*
 * Turns a string of text mixed with escape sequences into printer byte commands and writes them to
 * a PrintDevice. start opens the device and sets up the pending text buffer. processData splits
 * the input into escape code, body and remainder, and handles one piece per loop pass. finish
 * flushes leftover text with a line break and closes the device. Plain text collects in pending
 * until an escape or finish emits it, so the calls must come in that order; processData and finish
 * return 2 when start has not succeeded, and every other result is 0 or a code from mapResultCode.
 */
package app.printer.escape;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.printer.escape.engine.EscapeTokenizer;
import app.printer.escape.engine.PrintDevice;

public class EscapeCommandParser {

	/**
	 * Returns 2 if not started; otherwise flushes any buffered text with CR LF, then closes the
	 * device. A write failure takes its code from the device's last error, forced to 1 when that
	 * maps to 0, and this earlier code wins over the close result. The fields are cleared in every
	 * started case, even after a failure, so start can be called again.
	 */
	public int finish(){
		int ret = 0;
		if( source==null ){
			ret = 2;
		}else{
			/*
			 * 後処理
			 */
			// 未印刷データ印刷
			if(pending.length() > 0 ){
				List<byte[]> results = new ArrayList<byte[]>();
				
				// The text bytes go into escapes, then CR LF is added so the last line is
				// terminated before the device closes.
				List<byte[]> escapes = tokenizer.appendText(results, pending.toString());
				
				List<byte[]> converted = tokenizer.appendCrLf(escapes);
				
				try {
					results = sendAndClear(converted);
				} catch (IOException e) {
					ret = mapResultCode(source.getLastError());
					if( ret==0 ){ ret = 1; }
				}
			}

			// ソース側終了処理
			int ret2 = mapResultCode(source.close());
			if( ret2!=0 && ret==0 ){
				ret = ret2; // 先に発生した障害を優先
			}

			source = null;
			tokenizer = null;
			pending = null;
		}
		return ret;
	}

	// 処理結果コードを戻り値に変換
	protected int mapResultCode( int orig ){
		int ret = 0;
		// Device status 100 means success and maps to 0; each other listed code 1xx maps to its
		// last two digits, for example 104 to 4 and 115 to 15. Unlisted codes such as 101 or 111
		// fall to default and give 1, the generic failure.
		switch( orig ){
		case 100:
			ret = 0;
			break;
		case 110:
			ret = 10;
			break;
		case 108:
			ret = 8;
			break;
		case 104:
			ret = 4;
			break;
		case 106:
			ret = 6;
			break;
		case 105:
			ret = 5;
			break;
		case 109:
			ret = 9;
			break;
		case 112:
			ret = 12;
			break;
		case 103:
			ret = 3;
			break;
		case 113:
			ret = 13;
			break;
		case 107:
			ret = 7;
			break;
		case 102:
			ret = 2;
			break;
		case 115:
			ret = 15;
			break;
		case 114:
			ret = 14;
			break;
		default:
			ret = 1;
		}
		return ret;
	}

	/**
	 * Works only when no device is held: it opens param and, if the mapped result is 0, keeps it
	 * with its tokenizer and a new 128-char pending buffer. A second call while started returns 1
	 * without touching either device, and a failed open leaves the parser unstarted.
	 */
	public int start(PrintDevice param) {
		int ret = 1;
		if( source==null ){
			ret = mapResultCode( param.open() );
			if( ret==0 ){
				pending = new StringBuilder( 128 );
				source = param;
				tokenizer = source.getTokenizer();
				// initialize is run on the first processData call, not here.
				initPending = true; // まだ初期化していない
			}
		}
		return ret;
	}
	/**
	 * Returns 2 before start, 0 when the loop completes, and otherwise an error code. Each pass
	 * asks the tokenizer to split data into escape code, body and remainder, acts on the code and
	 * then continues with the remainder. The loop stops when data is empty or split yields fewer
	 * than three parts, and any rest left unsplit is dropped. Output is sent per escape, so after
	 * an exception whatever earlier passes wrote stays written.
	 */
	public int processData(String data) {
		int ret = 2;
		if( source!=null ){
			ret = 1;

			// 初回起動時のみ
			if( initPending ){
				try {
					source.initialize();
					initPending = false;
				} catch (IOException e) {
					ret = mapResultCode( source.getLastError() );
					if( ret==0 ){ ret = 1; }
					return ret;
				}
			}

			// results collects byte chunks between sends; sendAndClear empties it and hands back
			// the same list, so it is reused across passes.
			List<byte[]> results = new ArrayList<byte[]>();
			try{

				while( data.length() > 0 ){

					// エスケープ列の切り出し
					List<String> subdata = tokenizer.split( data );
					if( subdata.size() < 3 ) break;

					// サブエスケープ列処理
					String esc = subdata.get(0);
					// Each escape branch except ESC_CRLF and ESC_ERROR first flushes pending text
					// followed by the escape itself, so text queued before an escape prints ahead
					// of it. ESC_P then adds a feed and sends. The feed length comes from field 3
					// of the parsed body and defaults to 100 when empty; a non-numeric value
					// throws NumberFormatException and the call returns 1.
					if( esc.equals( EscapeTokenizer.EscapeCode.ESC_P.toString() ) ){
						// 未印刷データ印刷
						if(pending.length() > 0 ){
							List<byte[]> escapes = tokenizer.appendText(results, pending.toString());
							pending.setLength(0);
							results = tokenizer.appendEscape(escapes,esc);
						}
						// 送り長さ
						String sendLengthStr = tokenizer.parseParams(subdata.get(1)).get(3);
						int sendLength = 100;
						if( sendLengthStr.length() > 0 ){
							sendLength = Integer.valueOf( sendLengthStr );
						}
						// 送信処理
						List<byte[]> converted = tokenizer.appendFeed(results, sendLength);
						results = sendAndClear(converted);
					}else if( esc.equals( EscapeTokenizer.EscapeCode.ESC_FP.toString() ) ){
						// 未印刷データ印刷
						if(pending.length() > 0 ){
							List<byte[]> escapes = tokenizer.appendText(results, pending.toString());
							pending.setLength(0);
							results = tokenizer.appendEscape(escapes,esc);
						}
						// 行長
						int lineLength = source.getLineLength();
						if( lineLength > 0 ){
							results = tokenizer.appendLf(results,lineLength);
						}
						// 送り長さ
						String sendLengthStr = tokenizer.parseParams(subdata.get(1)).get(3);
						int sendLength = 100;
						if( sendLengthStr.length() > 0 ){
							sendLength = Integer.valueOf( sendLengthStr );
						}
						// 送信処理
						List<byte[]> converted = tokenizer.appendFeed(results,sendLength);
						results = sendAndClear( converted );
					}else if( esc.equals( EscapeTokenizer.EscapeCode.ESC_SP.toString() ) ){
						// 未印刷データ印刷
						if(pending.length() > 0 ){
							List<byte[]> escapes = tokenizer.appendText(results, pending.toString());
							pending.setLength(0);
							results = tokenizer.appendEscape(escapes,esc);
						}
						// 行長
						int lineLength = source.getLineLength();
						if( lineLength > 0 ){
							results = tokenizer.appendLf(results,lineLength);
						}
						// 送り長さ
						String sendLengthStr = tokenizer.parseParams(subdata.get(1)).get(3);
						int sendLength = 100;
						if( sendLengthStr.length() > 0 ){
							sendLength = Integer.valueOf( sendLengthStr );
						}
						// 送信処理
						List<byte[]> converted = tokenizer.appendFeed(results,sendLength);
						// ESC_SP matches ESC_FP except that appendSl is added after the feed,
						// before sending.
						results = sendAndClear(tokenizer.appendSl(converted));
					}else if( esc.equals( EscapeTokenizer.EscapeCode.ESC_B.toString() ) ){
						// 未印刷データ印刷
						if(pending.length() > 0 ){
							List<byte[]> escapes = tokenizer.appendText(results, pending.toString());
							pending.setLength(0);
							results = tokenizer.appendEscape(escapes,esc);
						}
						// Escapes with parameters act only when field 0 of the parsed body repeats
						// the escape code; otherwise nothing is added, but results is still sent,
						// which also sends any flushed text.
						List<String> entry = tokenizer.parseParams(subdata.get(1));
						if( entry.size() > 0 && esc.equals( entry.get(0) ) ){
							// There is no default here. An empty or non-numeric field makes
							// Integer.valueOf throw NumberFormatException, which is caught below
							// and returns 1.
							int lenBit = Integer.valueOf(entry.get(3));
							results = tokenizer.appendB(results, lenBit);
							// バッファリング中のデータ初期化
							pending.setLength(0);
						}
						// 送信処理
						results = sendAndClear(results);
					}else if( esc.equals( EscapeTokenizer.EscapeCode.ESC_TL.toString() ) ){
						// 未印刷データ印刷
						if(pending.length() > 0 ){
							List<byte[]> escapes = tokenizer.appendText(results, pending.toString());
							pending.setLength(0);
							results = tokenizer.appendEscape(escapes,esc);
						}
						// Parameterless escapes, this one as well as ESC_BL and ESC_SL, append
						// their command right after the flush and send at once.
						results = sendAndClear(tokenizer.appendTl(results));
					}else if( esc.equals( EscapeTokenizer.EscapeCode.ESC_BL.toString() ) ){
						// 未印刷データ印刷
						if(pending.length() > 0 ){
							List<byte[]> escapes = tokenizer.appendText(results, pending.toString());
							pending.setLength(0);
							results = tokenizer.appendEscape(escapes,esc);
						}
						results = sendAndClear(tokenizer.appendBl(results));
					}else if( esc.equals( EscapeTokenizer.EscapeCode.ESC_SL.toString() ) ){
						// 未印刷データ印刷
						if(pending.length() > 0 ){
							List<byte[]> escapes = tokenizer.appendText(results, pending.toString());
							pending.setLength(0);
							results = tokenizer.appendEscape(escapes,esc);
						}
						results = sendAndClear(tokenizer.appendSl(results));
					}else if( esc.equals( EscapeTokenizer.EscapeCode.ESC_LF.toString() ) ){
						// 未印刷データ印刷
						if(pending.length() > 0 ){
							List<byte[]> escapes = tokenizer.appendText(results, pending.toString());
							pending.setLength(0);
							results = tokenizer.appendEscape(escapes,esc);
						}
						List<String> entry = tokenizer.parseParams(subdata.get(1));
						if( entry.size() > 0 && esc.equals( entry.get(0) ) ){
							String lenBitStr = entry.get(3);
							// A missing count defaults to 1 here and in ESC_UF and ESC_RF, unlike
							// the feed escapes above, which default to 100.
							int lenBit = 1;
							if( lenBitStr.length() > 0 ){
								lenBit = Integer.valueOf( lenBitStr );
							}
							results = tokenizer.appendLf(results, lenBit);
							// バッファリング中のデータ初期化
							pending.setLength(0);
						}
						// 送信処理
						results = sendAndClear(results);
					}else if( esc.equals( EscapeTokenizer.EscapeCode.ESC_UF.toString() ) ){
						// 未印刷データ印刷
						if(pending.length() > 0 ){
							List<byte[]> escapes = tokenizer.appendText(results, pending.toString());
							pending.setLength(0);
							results = tokenizer.appendEscape(escapes,esc);
						}
						List<String> entry = tokenizer.parseParams(subdata.get(1));
						if( entry.size() > 0 && esc.equals( entry.get(0) ) ){
							String lenBitStr = entry.get(3);
							int lenBit = 1;
							if( lenBitStr.length() > 0 ){
								lenBit = Integer.valueOf( lenBitStr );
							}
							results = tokenizer.appendUf(results, lenBit);
							// バッファリング中のデータ初期化
							pending.setLength(0);
						}
						// 送信処理
						results = sendAndClear(results);
					}else if( esc.equals( EscapeTokenizer.EscapeCode.ESC_RF.toString() ) ){
						// 未印刷データ印刷
						if(pending.length() > 0 ){
							List<byte[]> escapes = tokenizer.appendText(results, pending.toString());
							pending.setLength(0);
							results = tokenizer.appendEscape(escapes,esc);
						}
						List<String> entry = tokenizer.parseParams(subdata.get(1));
						if( entry.size() > 0 && esc.equals( entry.get(0) ) ){
							String lenBitStr = entry.get(3);
							int lenBit = 1;
							if( lenBitStr.length() > 0 ){
								lenBit = Integer.valueOf( lenBitStr );
							}
							results = tokenizer.appendRf(results, lenBit);
							// バッファリング中のデータ初期化
							pending.setLength(0);
						}
						// 送信処理
						results = sendAndClear(results);
					}else if( esc.equals( EscapeTokenizer.EscapeCode.ESC_R.toString() ) ){
						// 未印刷データ印刷
						if(pending.length() > 0 ){
							List<byte[]> escapes = tokenizer.appendText(results, pending.toString());
							pending.setLength(0);
							results = tokenizer.appendEscape(escapes,esc);
						}
						List<String> entry = tokenizer.parseParams(subdata.get(1));
						if( entry.size() > 0 && esc.equals( entry.get(0) ) ){
							// バーコードタイプ
							int barEsc = Integer.valueOf(entry.get(4));
							EscapeTokenizer.BarcodeType bar = null;
							switch( barEsc ){
							case 101:
								bar = EscapeTokenizer.BarcodeType.BAR_UPCA;
								break;
							case 102:
								bar = EscapeTokenizer.BarcodeType.BAR_UPCE;
								break;
							case 103:
								bar = EscapeTokenizer.BarcodeType.BAR_JAN8;
								break;
							case 104:
								bar = EscapeTokenizer.BarcodeType.BAR_JAN13;
								break;
							case 106:
								bar = EscapeTokenizer.BarcodeType.BAR_ITF;
								break;
							case 107:
								bar = EscapeTokenizer.BarcodeType.BAR_CODABER;
								break;
							case 108:
								bar = EscapeTokenizer.BarcodeType.BAR_CODE39;
								break;
							case 109:
								bar = EscapeTokenizer.BarcodeType.BAR_CODE93;
								break;
							case 110:
								bar = EscapeTokenizer.BarcodeType.BAR_CODE128;
								break;
							}
							int barWidth = Integer.valueOf(entry.get(5));
							int barHeight = Integer.valueOf(entry.get(6));
							// 水平方向位置
							int barPos = Integer.valueOf(entry.get(7));
							EscapeTokenizer.BarcodeAlign align = null;
							switch( barPos ){
							case -1:
								align = EscapeTokenizer.BarcodeAlign.BAR_LEFT; // バーコード左寄せ
								break;
							case -2:
								align = EscapeTokenizer.BarcodeAlign.BAR_CENTER; // バーコード中央寄せ
								break;
							case -3:
								align = EscapeTokenizer.BarcodeAlign.BAR_RIGHT; // バーコード右寄せ
								break;
							}
							// テキスト表示位置
							int barText = Integer.valueOf(entry.get(8));
							EscapeTokenizer.BarcodeText text = null;
							switch( barText ){
							case -11:
								text = EscapeTokenizer.BarcodeText.BAR_NONE; // テキスト表示なし
								break;
							case -12:
								text = EscapeTokenizer.BarcodeText.BAR_ABOVE; // テキストをバーコードの上に表示
								break;
							case -13:
								text = EscapeTokenizer.BarcodeText.BAR_BELOW; // テキストをバーコードの下に表示
								break;
							}
							// バーコードデータ
							String barData = entry.get(9);
							if( bar != null && align != null && text !=null ){
								// appendBarcode takes height before width, the reverse of the
								// field order.
								results = tokenizer.appendBarcode(results, bar, barHeight, barWidth, align, text, barData);
							}
						}
						// 送信処理
						results = sendAndClear(results);
					}else if( esc.equals( EscapeTokenizer.EscapeCode.ESC_DL.toString() ) ){
						// 未印刷データ印刷
						if(pending.length() > 0 ){
							List<byte[]> escapes = tokenizer.appendText(results, pending.toString());
							pending.setLength(0);
							results = tokenizer.appendEscape(escapes,esc);
						}
						List<String> entry = tokenizer.parseParams(subdata.get(1));
						if( entry.size() > 0 && esc.equals( entry.get(0) ) ){
							// x1
							int x1 = Integer.valueOf(entry.get(4));
							// y1
							int y1 = Integer.valueOf(entry.get(5));
							// x2
							int x2 = Integer.valueOf(entry.get(6));
							// y2
							int y2 = Integer.valueOf(entry.get(7));
							// Thickness and pattern follow the two end points; none of these six
							// fields has a default, so an empty one ends the call with 1.
							int thick = Integer.valueOf(entry.get(8));
							int pattern = Integer.valueOf(entry.get(9));
							results = tokenizer.appendLine(results, x1, y1, x2, y2, thick, pattern);
						}
						// 送信処理
						results = sendAndClear(results);
					}else if( esc.equals( EscapeTokenizer.EscapeCode.ESC_FT.toString() ) ){
						// 未印刷データ印刷
						if(pending.length() > 0 ){
							List<byte[]> escapes = tokenizer.appendText(results, pending.toString());
							pending.setLength(0);
							results = tokenizer.appendEscape(escapes,esc);
						}
						List<String> entry = tokenizer.parseParams(subdata.get(1));
						if( entry.size() > 0 && esc.equals( entry.get(0) ) ){
							// フォント変更指定
							int fontSelect = Integer.valueOf(entry.get(3));
							// Font selection has no default either: an empty field 3 returns 1.
							results = tokenizer.appendFont(results, fontSelect);
							// バッファリング中のデータ初期化
							pending.setLength(0);
						}
						// 送信処理
						results = sendAndClear(results);
					}else if( esc.equals( EscapeTokenizer.EscapeCode.ESC_BB.toString() ) ){
						// 未印刷データ印刷
						if(pending.length() > 0 ){
							List<byte[]> escapes = tokenizer.appendText(results, pending.toString());
							pending.setLength(0);
							results = tokenizer.appendEscape(escapes,esc);
						}
						List<String> entry = tokenizer.parseParams(subdata.get(1));
						if( entry.size() > 0 && esc.equals( entry.get(0) ) ){
							// Reverse shading is on unless field 2 is exactly "|!"; width defaults
							// to 0 when field 3 is empty.
							boolean reverse = !entry.get(2).equals("|!");
							String widthStr = entry.get(3);
							int width = 0;
							if( widthStr.length() > 0 ){
								width = Integer.valueOf( widthStr );
							}
							results = tokenizer.appendShading(results, reverse, width);
						}
						// 送信処理
						results = sendAndClear(results);
					}else if( esc.equals( EscapeTokenizer.EscapeCode.ESC_CRLF.toString() ) ){
						// ESC_CRLF always emits the pending text, even when it is empty, followed
						// by CR LF, and sends without adding the escape itself.
						List<byte[]> escapes = tokenizer.appendText(results, pending.toString());
						pending.setLength(0);
						escapes = tokenizer.appendCrLf(escapes);
						results = sendAndClear(escapes);
					}else if( esc.equals( EscapeTokenizer.EscapeCode.ESC_ERROR.toString() ) ){
						// 何もしない
					}else{
						// Any other code counts as plain text: its body is buffered and printed
						// only when a later escape or finish flushes it.
						pending.append( subdata.get(1) );
					}
					// 次ループ準備
					data = subdata.get(2);
				}

				ret = 0; // 成功
			}catch( IOException e ){
				ret = mapResultCode( source.getLastError() );
				if( ret==0 ){ ret = 1; } // IO障害
			}catch( NumberFormatException e ){
				// A malformed number gives 1 directly, without asking the device for its last
				// error.
				ret = 1;
			}
		}
		return ret;
	}
	
	/**
	 * Writes each chunk to the device in list order, then empties and returns the same list so
	 * callers keep one reusable buffer. If a write throws, the list is left uncleared and the
	 * exception reaches processData or finish.
	 */
	protected List<byte[]> sendAndClear( List<byte[]> data ) throws IOException{
		for( byte[] line : data ){
			source.write(line);
		}
		data.clear();
		return data;
	}


	/**
	 * Non-null only between a successful start and finish; null marks the parser as not started.
	 */
	private PrintDevice source;
	private EscapeTokenizer tokenizer;
	/**
	 * Text collected between escapes, waiting for a flush.
	 */
	private StringBuilder pending;
	/**
	 * True until the first successful initialize after start.
	 */
	private boolean initPending;

	public EscapeCommandParser(){
		source = null;
		tokenizer = null;
		pending = null;
		initPending = true;
	}

}
