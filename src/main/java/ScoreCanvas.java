/*
 * Shows local and online high-score tables for five games on a full-screen MIDP canvas. It keeps a
 * five-entry local table and the user name in a record store, and exchanges data with a score
 * server over HTTP POST. The integer field screen drives everything: paint draws the current
 * screen and also acts on the last key that keyPressed stored. Meanwhile run, on its own thread,
 * repaints, clears the key, and performs the network step for screens 11, 13, 15, 22, 23, 24, 33
 * and 41 before moving screen on. The flags rows mark pending requests per screen, and the lines
 * array is the shared table that drawScoreList and the message screens read; startGame,
 * submitScore and showEndScreen each start a thread and show the canvas.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable for the polling loop and CommandListener for the OK and Cancel commands of
 * the name-entry form.
 */
public final class ScoreCanvas extends Canvas implements Runnable, CommandListener   
{
	/**
	 * 是否互换左右软键标签的位置。
	 */
	public static boolean swapKeys = true;
	/**
	 * Soft-key layout selector; the constructor sets it to 2, which puts OK on the right and
	 * Cancel, Back or Exit on the left in the drawSoftKeys family. It is static, so each new
	 * instance resets it for all.
	 */
	public static int mode=0;
	public int scrollOffset=0;//横向位移偏移量
	/**
	 * Indexed by screen number; run checks flags[screen][k] before doing that screen's request,
	 * and resetFlags clears the row afterwards. Only screen numbers below 60 can be used.
	 */
	public boolean[][] flags=new boolean[60][3];
	//按界面编号记录的待处理请求标志
	public Displayable returnScreen;
	public Command cancelCommand=new Command("取消",Command.BACK,1);
	public String queryPath="/scoreuppost/QueryCS.aspx";
	/**
	 * Game names that computeRating writes into the first field of rows 0 to 4, one per game in
	 * order.
	 */
	private String[] titles={"嗜血者","零时突袭","沙漠枪神","神警悍匪","危机一发"};
	public Display display;
	public int tick=0;
	public int gameId;
	/**
	 * Current screen number; paint decides what each value draws and which keys it takes, and run
	 * decides which request it performs. Request screens are reached by offsets too, e.g. select
	 * on screen 2 adds 20 to reach 22.
	 */
	public int screen=0;
	public String chartPath="/scoreuppost/chart.aspx";
	private int waitPhase=0;
	private boolean returnToMenu=true;
	public int rowHeight=40;
	/**
	 * Last raw key code and its game action. keyPressed sets them, and both paint and run zero
	 * them after each repaint, so a press is acted on at most once.
	 */
	public int keyCode;
	public int gameAction;
	public int maxEntries=5;
	/**
	 * Local table in rank order, with names and scores as parallel strings; index 0 is first
	 * place. submitScore parses each score with Integer.parseInt, so every entry must hold a
	 * decimal number.
	 */
	public String[] names=new String[maxEntries];
	public String[] scores=new String[maxEntries];
	public Form form;
	private int bestRank=0;
	private Font inputFont=Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	public String userName;
	public TextField nameField;
	public int topCount=5;
	/**
	 * One-based rank of the player in the online table; drawScoreList paints row rankIndex-1 in
	 * red on screens 4 and 7.
	 */
	private int rankIndex=0;
	/**
	 * Raw reply of the submit page, parsed as the player's rank and shown in the self-score row.
	 */
	private String rankText="";
	public Command okCommand=new Command("确定",Command.BACK,1);
	public int page=0;
	/**
	 * Sent with the user name to the signup and submit pages, and stored as record 2.
	 */
	public String password="123456";
	/**
	 * Index of the last parsed three-field row in lines, so drawScoreList shows rowCount+1 rows;
	 * scrollPage limits the page with it.
	 */
	public int rowCount=5;
	public String signupPath="/scoreuppost/signup.aspx";
	/**
	 * Flat table with three fields per row: lines[r*3] holds the rank or title, lines[r*3+1] the
	 * name and lines[r*3+2] the score. Message screens 14 and 54 instead draw every element as one
	 * centred line.
	 */
	public String[] lines;
	public boolean running=true;
	private String backLabel="返回";
	private String cancelLabel="取消";
	public int score;
	/**
	 * One-based slot the new score takes in the local table, or names.length+1 when it beats no
	 * entry; set in submitScore and used on screen 1.
	 */
	public int insertIndex;
	public int rowsPerPage=0; //受客户端屏幕影响的每页最大排名数目
	public int width;
	public int height;
	public int highlightColor=0xCBD8F2;
	public String submitPath="/scoreuppost/recvGS.aspx";
	private String exitLabel="退出";
	private String okLabel="确定";
	private String uploadLabel="上传";
	private String titleLabel="CS高分";
	public String request; 
	/**
	 * Raw key codes of the two soft keys, set to -21 and -22 in the constructor. Every comparison
	 * also accepts the negated value, so 21 and 22 match too.
	 */
	private int backKey=0;
	private int selectKey=0;

	private boolean debugDisplay=false;
	//在提示界面依次按 下下上上右左右左 打开调试显示
	private int keySequence=0;//按键序列代码

	private Font labelFont=Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	private int clipWidth;
	private int clipHeight;
	private boolean inGame=false;

	private static int bannerColor=0x555555;
	private static int accentColor=0x0EED07;
	/**
	 * The empty string ends the drawing loop in drawMenu, so it must stay last.
	 */
	private static String[] tips=new String[]{"欢迎选用星辰精品","更多酷玩随心下载",""};
	private static String[] shortNames=new String[]{"CS1-嗜血者","CS2-零时突袭","CS3-沙漠枪神","CS4-神警悍匪","CS5-危机一发"};
	private static String[] longNames=new String[]{"CS反恐精英之嗜血者","CS反恐精英之零时突袭","CS反恐精英之沙漠枪神","CS反恐精英之神警悍匪","CS反恐精英之危机一发"};
	private static int textColor=0xB88D00;
	/**
	 * menuState[0] is the index of the first game drawn in the menu and menuState[1] is the number
	 * of games. It is static, so the position survives between instances.
	 */
	private static byte[] menuState=new byte[]{0,5};
	/**
	 * Menu soft-key labels: index 0 goes on one side, and 1 or 2 on the other depending on
	 * swapKeys and gameOver.
	 */
	private static String[] softLabels={"下载","返回","退出"};
	private static int selectedColor=0xFFFF;

	private int messageTimer=0;//提示消息的剩余显示次数
	private int lineHeight=labelFont.getHeight();
	private int charWidth=labelFont.stringWidth("a");
	/**
	 * Item rows reserved by drawMenu: 6 when the canvas is taller than 200 pixels, else 4. One
	 * fewer game names than this are drawn.
	 */
	private static int visibleRows=0;
	private boolean showMessage=false;//是否显示发送的消息
	public boolean gameOver;
	
	/**
	 * Builds the canvas for the given display and keeps returnScreen as the screen to show on
	 * exit, then loads or creates the local table. Records in store score_send: 1 holds the user
	 * name, 2 the password, 3+2i name i, 4+2i score i, and 3+2*names.length a byte table of string
	 * lengths.
	 */
	public ScoreCanvas(Display display,Displayable returnScreen)
	{
		// Every request flag starts cleared.
		for(int i=0;i<60;i++)
		{
			flags[i][0]=false;
			flags[i][1]=false;
			flags[i][2]=false;
		}
		this.display=display;
		this.returnScreen=returnScreen;
		// These statics and key codes are reset by each construction, fixing the soft-key layout
		// the draw helpers use.
		swapKeys=false;
		mode=2;
		this.backKey=-21;
		this.selectKey=-22;
		this.setFullScreenMode(true);
		this.width=this.getWidth();
		this.height=this.getHeight();
        this.clipWidth=width;
        this.clipHeight=height;
		// Number of rows that fit between the title and the soft keys, at least 1. Example: height
		// 320 gives (320-60)/40 = 6; height 90 gives 0, which is raised to 1.
		this.rowsPerPage=(this.height-60)/rowHeight;
		if(this.rowsPerPage==0)
			this.rowsPerPage=1;
		// Any record-store failure is caught and ignored, leaving the fields as far as they were
		// filled.
		try
		{
			RecordStore rs=RecordStore.openRecordStore("score_send",true);
			int count=rs.getNumRecords();
			// Empty store: writes the defaults in the order the read branch expects, so the record
			// ids come out as 1, 2, 3 to 12, and 13 for the length table.
			if(count<=0)
			{
				this.userName="YourName";
				byte[] data=userName.getBytes();
				rs.addRecord(data,0,data.length);
	
				data=password.getBytes();
				rs.addRecord(data,0,data.length);
				
				for(int i=0;i<this.names.length;i++)
				{
					this.names[i]="empty";
				}
				for(int i=0;i<this.scores.length;i++)
				{
					this.scores[i]="0";
				}
				for(int i=0;i<this.names.length;i++)
				{
					data=names[i].getBytes();
					rs.addRecord(data,0,data.length);
					data=scores[i].getBytes();
					rs.addRecord(data,0,data.length);
				}
				
				//最后一条记录保存用户名、密码以及各名字和分数的长度
				byte[] length=new byte[2+this.names.length*2];
				// Lengths are stored as single bytes; the read branch trims each record to them.
				length[0]=(byte)this.userName.length();
				length[1]=(byte)this.password.length();
				for(int i=0;i<this.names.length;i++)
				{
					length[2+i*2]=(byte)this.names[i].length();
					length[2+i*2+1]=(byte)this.scores[i].length();
				}
				rs.addRecord(length,0,length.length);
			}
			else
			{
				// Record 3+2*5 = 13 is the length table; length[0] is the user name length, and
				// length[2+2i] and length[3+2i] are the lengths for entry i.
				byte[] length=rs.getRecord(3+this.names.length*2);
				byte[] data=rs.getRecord(1);
				this.userName=new String(data);
				this.userName=this.userName.substring(0,length[0]);
				data=rs.getRecord(2);
				for(int i=0;i<this.names.length;i++)
				{
					data=rs.getRecord(3+i*2);
					this.names[i]=new String(data);
					this.names[i]=this.names[i].substring(0,length[i*2+1+1]);
					data=rs.getRecord(3+i*2+1);
					this.scores[i]=new String(data);
					this.scores[i]=this.scores[i].substring(0,length[i*2+1+1+1]);
				}
			}
			rs.closeRecordStore();
		}
		catch(Exception ee)
		{
		}
	}
	
	/**
	 * Splits a space-separated server reply into lines, keeping at most 3*topCount fields, and
	 * sets rowCount to the index of the last row. When isSelfScore is set, one more row with the
	 * player's score and rankText is appended. Its exceptions reach the catch in run.
	 */
	private void parseRows(String request,boolean isSelfScore) throws Exception 
	//此函数用于解析网络返回排名数据
    {           
		String temp=request;
        // Leaves room for topCount rows plus the self-score, best-rank and rating rows that may be
        // appended later.
        this.lines=new String[4*this.topCount+6];
        int i=0;
        // 32 is the space character.
        int n=temp.indexOf(32);
        if(temp.length()>=3)
        {
        	//如果内容大于3，则说明返回的内容合法
	        while(n<=temp.length()-1)
	        {
	                this.lines[i]=temp.substring(0,n);//取出空格前的子字符串
	                temp=temp.substring(n+1);//剩余的字符串(每次分割都越变越少)
	                n=temp.indexOf(32);
	                if(n==-1)
	                      break;        //没有空格时说明字符串已到尾部
	                // Stops after fields 0 to 3*topCount-1, so with topCount 5, i ends at 14 and
	                // rowCount at 4.
	                if(i+1>=3*this.topCount)
	                      break;
	                i++;
	        }
	        this.rowCount=i/3; //每行由三个字段组成
        }
        else
        {
        	// A reply shorter than three characters is treated as an empty table, and the notice
        	// fills row 0.
        	this.rowCount=0;
        	this.lines[0]=" " ;
        	this.lines[1]="目前没有玩家";
        	this.lines[2]="上传过成绩.";
        }
        // rowCount is raised first, so the new row sits after the last parsed one.
        if(isSelfScore)
        {
        		this.rowCount++;
        		this.lines[rowCount*3]="";
        		this.lines[rowCount*3+1]="您的得分 :"+this.score;
        		this.lines[rowCount*3+2]="您的排名:"+this.rankText;
        }
		
    }

	/**
	 * Accepts only a non-empty name made of ASCII letters and digits. On failure it shows a
	 * two-second Alert; setCurrent with an Alert returns to the current displayable afterwards, so
	 * the form stays up for correction.
	 */
	private boolean validateName()
	{
		String name=this.nameField.getString();
		boolean result=true;
		if(name.length()==0)
			result=false;
		for(int i=0;i<name.length();i++)
		{
			char c=name.charAt(i);
			if(!(c>='0'&&c<='9'||c>='a'&&c<='z'||c>='A'&&c<='Z'))
			{
				result=false;
			}
		}
		if(!result)
		{
			Alert alert=new Alert("错误！","用户名只能由英文字母和数字组成，请正确输入您的用户名，然后再试！",null,null);
			alert.setTimeout(2000);
			display.setCurrent(alert);
		}
		return result;
	}

	/**
	 * Turns the five per-game scores in lines into a rating, writes the game titles into the rank
	 * fields, and appends a grade row. Game 1 counts at most 2000, and the sum is scaled by how
	 * many games have a nonzero score. Example: scores 1500, 0, 800, 0, 0 give count 2, base 2300,
	 * rating 2300*12/10 = 2760 and grade C.
	 */
	private int computeRating()
	{
		for(int j=0;j<=4;j++)//每个游戏的名称
		{ 
           this.lines[j*3]=titles[j];
   		}
		int num=0,count=0,score=0,base_score=0,rating=0;
		//num:实际成绩总和；count:参与游戏总个数；rating:最终得分
		String Grade="";
		// Expects rows 0 to 4 to hold numeric score fields; a non-number throws
		// NumberFormatException, which reaches the catch in run.
		for(int i=0;i<=4;i++)//计算总分实际分数及参赛游戏个数
		{
			if(Integer.parseInt(this.lines[3*i+2])!=0) count++;
			if(i!=0) num+=Integer.parseInt(this.lines[3*i+2]);
			else
			{
				score=(Integer.parseInt(this.lines[3*i+2])>2000)?2000:Integer.parseInt(this.lines[3*i+2]);
				num+=score;
			}
		}
		base_score=num; //记录基本得分
		switch(count)//按参赛游戏个数加成
		{
			case 1:
				rating=base_score*11/10;break;
			case 2:
				rating=base_score*12/10;break;
			case 3:
				rating=base_score*15/10;break;
			case 4:
			case 5:
				rating=base_score*2;break;
			default:
				rating=base_score;
		}
		// Grade bands: below 3000 is C, 3000 to 6000 inclusive is B, above 6000 is A.
		if(rating<3000) Grade="C";
		if(3000<=rating && rating<=6000) Grade="B";
		if(rating>6000) Grade="A";
		
		this.rowCount++;
		this.lines[rowCount*3]="";
		this.lines[rowCount*3+1]="您在CS中评价等级为";
        this.lines[rowCount*3+2]=Grade+"级";
        
		return rating;		
	}

	/**
	 * Clears all three pending flags for one screen and returns paging to the first page, so the
	 * next table starts at the top.
	 */
	private void resetFlags(boolean[][] flags,int index) throws Exception 
	{
		flags[index][0]=false;
		flags[index][1]=false;
		flags[index][2]=false;
		page=0;
	}
	
	/**
	 * OK closes the form only when validateName passes. The name is kept in userName but written
	 * to the record store only when select is pressed on screen 1; Cancel drops the edit.
	 */
	public final void commandAction(Command command,Displayable displayable)
	{
		if(command==okCommand)
		{
			if(!validateName())
				return ;
			userName=nameField.getString();
			display.setCurrent(this);
			form=null;
			
		}
		else if(command==cancelCommand)
		{
			display.setCurrent(this);
			form=null;
		}
	}

    /**
     * Sends one query to queryPath chosen by mode and returns the raw reply. Modes 1 and 3 send
     * the user name and a password, 4 sends no user data, and 5 sends only the user name. Mode 2
     * returns the empty string without a request, and any other mode returns null; the parameter
     * hides the static field mode.
     */
    private String requestData(int mode) throws Exception 
    {
         String request=""; 
         switch(mode)
         {
         		case 1:
         			request=postRequest(queryPath,"mode=1&userName="+this.userName+"&userPass="+"123456");
         			break;
         		case 2:
         			break;
         		case 3:
         			request=postRequest(queryPath,"mode=3&userName="+this.userName+"&userPass="+"123456");
         			break;
         		case 4:
         			request=postRequest(queryPath,"mode=4");
         			break;
         		case 5:
         			request=postRequest(queryPath,"mode=5&userName="+this.userName);
         			break;
         		default:
         			request=null;
						break;

         }
         return (request);
    }
     
    /**
     * Posts data as a form-encoded body to serverAddress()+path and returns the whole reply as a
     * string. The connection is opened before the try, so a failure there throws with nothing to
     * close. After that, each stream and the connection are closed in separate try blocks, so one
     * failed close does not skip the others; network errors reach the caller.
     */
    private static String postRequest(String path,String data) throws Exception 
    {
        HttpConnection con=null;
        OutputStream os=null;
        InputStream is=null;
    	con=(HttpConnection)Connector.open(serverAddress()+path);
        try
        {
        con.setRequestMethod("POST");
        con.setRequestProperty("X-Online-Host","scores.example:80");
        con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
        con.setRequestProperty("Connection","close");
        con.setRequestProperty("Pragma","no-cache");
        os=con.openOutputStream();
        os.write(data.getBytes());
        is=con.openInputStream();
        // count ends equal to the number of bytes read, since each byte read is written once.
        int count=0;       
        ByteArrayOutputStream buffer=new ByteArrayOutputStream();       
    	int ch;
        while(-1!=(ch=is.read()))
        {
	        buffer.write(ch);
	        count++;
        }
        byte[] bytes=buffer.toByteArray(); //按实际长度取出缓冲区
         
        return new String(bytes).substring(0,count);
        }
        finally
        {
    	try
    	{
	      if(os!=null)
	      	 os.close();
	    }catch(Exception e){
	    }
      try{
	      if(is!=null)
	         is.close();
      }catch(Exception e){
      }
      try{
	      if(con!=null)
	         con.close();
      }catch(Exception e){
	   	  e.printStackTrace();
      }
        }
    }
   
    //积分服务器地址：系统属性 score.server 给出时用它，否则用网关地址
    private static String serverAddress()
    {
        String address=System.getProperty("score.server");
        return address==null||address.length()==0?"http://10.0.0.172:80":address;
    }

    /**
     * Opens a connection to the platform entry page and only opens and closes its input stream.
     * Success returns to the menu (40) with the confirmation overlay for 25 countdown steps. Any
     * exception leads to error screen 54 and clears the debug key sequence.
     */
    private void testConnection()
    {
        HttpConnection con=null;
    	try
    	{
            con=(HttpConnection)Connector.open(serverAddress()+"/platform/MainEntry?id=APP_ID&code=25",Connector.READ_WRITE,false);
      		con.setRequestProperty("X-Online-Host","203.0.113.10:8080");
      		con.setRequestProperty("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
      		con.setRequestProperty("Content-Language","en-US");
			con.setRequestProperty("Connection","close");
            con.setRequestProperty("Pragma","no-cache");
            con.openInputStream().close();
            this.screen=40;
            showMessage=true;
            messageTimer=25;
            
		}catch(Exception e)
    	{
    			this.screen=54;
    			this.rowCount=0;
    			this.lines=new String[3];
    			this.lines[0]="网络连接失败";
    			this.lines[1]="请检查手机设";
    			this.lines[2]="置，然后再试";
    			keySequence=0;
    	}
	      // con is closed after both branches; when Connector.open itself failed, con is null and
	      // the resulting exception is swallowed here.
	      try{
		         con.close();
	      }catch(Exception e){
		}
    } 

	/**
	 * Draws a 5-pixel-wide arrowhead in four rows with its tip at (x,y). With isDown the rows
	 * widen going down from the tip, otherwise going up; the marker near the top for earlier pages
	 * passes true, and the lower marker passes false.
	 */
	private static void drawArrow(int x,int y,Graphics g,boolean isDown)
	{
		if(isDown)
		{
			g.fillRect(x,y,1,1);
			g.fillRect(x-1,y+1,3,1);
			g.fillRect(x-1,y+2,3,1);
			g.fillRect(x-2,y+3,5,1);
		}
		else
		{
			g.fillRect(x,y,1,1);
			g.fillRect(x-1,y-1,3,1);
			g.fillRect(x-1,y-2,3,1);
			g.fillRect(x-2,y-3,5,1);
		}
	}

    /**
     * Draws s centred on x in a dark box two pixels wider than the text and 20 high, with a white
     * outline one pixel above the fill.
     */
    private void drawLabelBox(int x,int y,String s,Graphics g)
    {
    	g.setColor(0x122C71);
    	g.fillRect(x-labelFont.stringWidth(s)/2-1,y-1,labelFont.stringWidth(s)+2,20);
		g.setColor(0xFFFFFF);
        g.drawRect(x-labelFont.stringWidth(s)/2-1,y-2,labelFont.stringWidth(s)+2,20);
        g.drawString(s,x,y,Graphics.TOP|Graphics.HCENTER);
    }
 
	/**
	 * Draws one page of up to rowsPerPage rows, each a box with rank, name and score. The local
	 * table reads names and scores, and the online table reads lines. Markers appear when earlier
	 * or later pages exist.
	 */
	private void drawScoreList(Graphics g,boolean isOnline)
    {
    	if(!isOnline)
    	{
			g.setColor(highlightColor);
			g.drawString("本地积分榜",width/2,4,Graphics.TOP|Graphics.HCENTER);
			// At most five local rows exist. Example: rowsPerPage 2 and page 1 draws entries 2 and
			// 3 in slots 0 and 1.
			for(int i=page*rowsPerPage; i<5 && i<page*rowsPerPage+rowsPerPage; i++)
			{
				g.setColor(highlightColor);
				g.fillRect(5,32+(i-page*rowsPerPage)*rowHeight,width-10,rowHeight-4);
				g.setColor(0x122C71);
				g.drawRect(5,32+(i-page*rowsPerPage)*rowHeight,width-10,rowHeight-4);
				g.setColor(0x000000);
				g.drawString(""+(i+1),8,39+(i-page*rowsPerPage)*rowHeight,Graphics.TOP|Graphics.LEFT);
				g.setColor(0x000000);
				g.drawString(names[i],width/2+7,34+(i-page*rowsPerPage)*rowHeight,Graphics.TOP|Graphics.HCENTER);
				g.drawString(scores[i],width/2+7,32+rowHeight/2+(i-page*rowsPerPage)*rowHeight,Graphics.TOP|Graphics.HCENTER);
			}
			if(page>0)
			{
                         drawArrow(width/2,23+tick%3,g,true);
			}
			// The last local page index is 4/rowsPerPage; with rowsPerPage 2, pages 0, 1 and 2
			// exist.
			if(page<4/rowsPerPage)
			{
				drawArrow(width/2,rowsPerPage*40+16-tick%3+20,g,false);
			}
        }
    	else
    	{
			g.setColor(highlightColor);
			g.drawString("网络积分榜",width/2,4,Graphics.TOP|Graphics.HCENTER);
			// rowCount is the last row index, so rowCount+1 rows are drawn across the pages.
			for(int i=page*rowsPerPage; i<this.rowCount+1 && i<page*rowsPerPage+rowsPerPage; i++)
			{
				g.setColor(highlightColor);
				g.fillRect(5,32+(i-page*rowsPerPage)*rowHeight,width-10,rowHeight-4);
				g.setColor(0x122C71);
				g.drawRect(5,32+(i-page*rowsPerPage)*rowHeight,width-10,rowHeight-4);
				g.setColor(0x000000);
				// The player's own row turns red only after a submission (screen 4) or a top-five
				// lookup (screen 7).
				if(i==rankIndex-1 && this.screen==4)
					g.setColor(0xFF0000);
				if(i==rankIndex-1 && this.screen==7)
					g.setColor(0xFF0000);
				g.drawString(lines[i*3],8+this.scrollOffset,39+(i-page*rowsPerPage)*rowHeight,Graphics.TOP|Graphics.LEFT);
				g.drawString(lines[i*3+1],width/2+7+this.scrollOffset,34+(i-page*rowsPerPage)*rowHeight,Graphics.TOP|Graphics.HCENTER);
				g.drawString(lines[i*3+2],width/2+7+this.scrollOffset,32+rowHeight/2+(i-page*rowsPerPage)*rowHeight,Graphics.TOP|Graphics.HCENTER);
			}
			if(page>0)
			{
                         drawArrow(width/2,23+tick%3,g,true);
			}
			if(page<this.rowCount/rowsPerPage)
			{
				drawArrow(width/2,rowsPerPage*40+16-tick%3+20,g,false);
			}
        }
    }

	/**
	 * Only records the key; paint acts on it at the next repaint. While a message countdown runs,
	 * a press only shortens it.
	 */
	public final void keyPressed(int keyCode)
	{
		//提示消息显示期间按键只用于消耗计时
		if(messageTimer>0)
		{
			messageTimer--;
			return;
		}
		this.keyCode=keyCode;
		this.gameAction=this.getGameAction(keyCode);
	}

    /**
     * mode 2 puts OK on the right and Cancel on the left; any other mode swaps the sides.
     */
    private void drawSoftKeys(Graphics g)
    {
		if(mode!=2)
		{
			drawLabelBox(20,height-22, this.okLabel,g);
			drawLabelBox(width-20,height-22,cancelLabel,g);
		}
		else
		{
			drawLabelBox(width-20,height-22, this.okLabel,g);
			drawLabelBox(20,height-22, cancelLabel,g);
		}
    }
    private void drawSoftKeysExit(Graphics g)
    {
		if(mode!=2)
		{
			drawLabelBox(20,height-22, this.okLabel,g);
			drawLabelBox(width-20,height-22,exitLabel,g);
		}
		else
		{
			drawLabelBox(width-20,height-22, this.okLabel,g);
			drawLabelBox(20,height-22, exitLabel,g);
		}
    }
    /**
     * Back sits on the left when mode is 2, otherwise on the right.
     */
    private void drawBackKey(Graphics g)
    {
		if(mode!=2)
		{
			drawLabelBox(width-20,height-22,backLabel,g);
		}
		else
		{
			drawLabelBox(20,height-22,backLabel,g);
		}
    }

	/**
	 * Moves one page on UP or DOWN, staying within 0 to rowCount/rowsPerPage.
	 */
	private void scrollPage()
	{
		if(this.gameAction==UP && this.page>0)
		{
			this.page--;
		}
		if(this.gameAction==DOWN && this.page<this.rowCount/rowsPerPage)
		{
			this.page++;
		}
	}

	/**
	 * Draws the current screen, then handles the key stored by keyPressed for that screen,
	 * changing screen or setting request flags for run. The two switches must stay in this order:
	 * the first draws with the old screen value, and the second may change it for the next
	 * repaint. Key state is cleared at the end so that a press is handled only once.
	 */
	public final void paint(Graphics g)
    {
		g.setColor(0x8396C3);
		g.fillRect(0,0,width,height+20);
		
        g.setColor(0x000000);
       	if(this.debugDisplay)
			drawLabelBox(width-25,0,"key:"+this.keyCode,g);
		g.setFont(labelFont);
        switch(this.screen)
        {
        	case 1://输入姓名
        		g.setClip(0,0,width,height);
    			g.drawString("高分！",20,10,Graphics.TOP|Graphics.LEFT);
    			g.drawString("请输入姓名:",20,30,Graphics.TOP|Graphics.LEFT);
				drawSoftKeys(g);
    			g.setColor(0xF0F0F0);
				g.fillRect(5,50,clipWidth-10,inputFont.getHeight());
    			g.setColor(0x000000);
    			g.drawString(userName,width/2,50,Graphics.TOP|Graphics.HCENTER);
        		break;
        	case 2://本地高分榜
        		drawScoreList(g,false);
				// swapKeys decides which side Upload and Exit take; the title label stays centred.
				if(swapKeys)
			    {
				   drawLabelBox(25,height-22,uploadLabel,g);
  			       drawLabelBox(width/2,height-22,titleLabel,g);
				   drawLabelBox(width-25,height-22,exitLabel,g);
				   break;
				}
			    drawLabelBox(width-25,height-22,uploadLabel,g);
  			    drawLabelBox(width/2,height-22,titleLabel,g);
			    drawLabelBox(25,height-22,exitLabel,g);
				break;
        	case 3://网络积分榜
        		drawScoreList(g,true);
				drawLabelBox(25,height-22,backLabel,g);
  			    drawLabelBox(width-25,height-22,titleLabel,g);
				break;
        	// Screens 4 and 5 show the result of a score submission: 4 when the rank is within
        	// five, 5 with the extra best-rank row.
        	case 4:
        		drawScoreList(g,true);
				drawLabelBox(25,height-22,backLabel,g);
  			    drawLabelBox(width-25,height-22,titleLabel,g);
				break;
        	case 5:
        		drawScoreList(g,true);
				drawLabelBox(25,height-22,backLabel,g);
  			    drawLabelBox(width-25,height-22,titleLabel,g);
				break;
        	case 6:
        		drawSoftKeysExit(g);
        		drawLabelBox(width/2,height-22,titleLabel,g);
				break;
        	case 7:
			case 8:
			case 12:
        		drawScoreList(g,true);
				drawBackKey(g);
				break;        	
        	case 14://给出提示的界面
        	case 54://网络错误界面
    			for(int i=0;i<this.lines.length;i++)
					g.drawString(lines[i],width/2+this.scrollOffset,height/2-50+i*20,Graphics.TOP|Graphics.HCENTER);
     			drawBackKey(g);
    			break;
    		case 40:
    			drawMenu(g);
    			break;
        	default://等待网络数据
        		g.setColor(0x000000);
        		g.drawString("正在传递数据",width/2,height/2-30,Graphics.TOP|Graphics.HCENTER);
        		switch(waitPhase)
        		{
        			case 1:
        			case 2:
        				g.drawString("请稍候..",width/2,height/2,Graphics.TOP|Graphics.HCENTER);
        				break;
        			case 3:
        			case 4:
        				g.drawString("请稍候....",width/2,height/2,Graphics.TOP|Graphics.HCENTER);
        				break;
        			default:
        				g.drawString("请稍候......",width/2,height/2,Graphics.TOP|Graphics.HCENTER);
        				break;
        		}
        		break;
    	}
        switch(this.screen)
        {
        	case 1:
      			if(this.keyCode==this.backKey || this.keyCode==-this.backKey)
        		{
        			screen=2;
        		}
        		// Select inserts the new entry at insertIndex, shifting the lower entries down and
        		// dropping the last. Example: with insertIndex 3, zero-based entries 2 and 3 move
        		// to 3 and 4, the old entry 4 is dropped, and the player goes into 2.
        		if(this.keyCode==this.selectKey || this.keyCode==-this.selectKey)
        		{
        			for(int i=this.names.length-1;i>=this.insertIndex;i--)
        			{
        				names[i]=names[i-1];
						scores[i]=scores[i-1];
        			}
        			names[this.insertIndex-1]=this.userName;
        			this.scores[this.insertIndex-1]=""+this.score;
					byte[] data=null;
					try
					{
						// Rewrites the record ids the constructor created using setRecord, so the
						// store must already hold all thirteen records. Failures are ignored, and
						// the table in memory stays changed.
						RecordStore rs=RecordStore.openRecordStore("score_send",true);
						rs.getNumRecords();
						data=this.userName.getBytes();
						rs.setRecord(1,data,0,data.length);
						data=this.password.getBytes();
						rs.setRecord(2,data,0,data.length);
						for(int i=0;i<this.names.length;i++)
						{
							data=names[i].getBytes();
							rs.setRecord(3+i*2,data,0,data.length);
							data=scores[i].getBytes();
							rs.setRecord(4+i*2,data,0,data.length);
						}
						//存放名字和分数的长度
						byte[] length=new byte[2+this.names.length*2];
						length[0]=(byte)this.userName.length();
						length[1]=(byte)this.password.length();
						for(int i=0;i<this.names.length;i++)
						{
							length[2+i*2]=(byte)this.names[i].length();
							length[2+i*2+1]=(byte)this.scores[i].length();
						}
						// 2+names.length*2+1 is record 13, the length table.
						rs.setRecord(2+this.names.length*2+1,length,0,length.length);
						rs.closeRecordStore();
					}
					catch(Exception ee)
					{
					}
        			screen=2;
        		}

				// FIRE opens a form to edit the name; commandAction comes back to this canvas.
				if(this.gameAction==FIRE)
				{
					this.nameField=new TextField("姓名:",this.userName,8,TextField.ANY);
					form=new Form("输入姓名");
					form.append(nameField);
					form.append("姓名是由英文字符和数字组成，不超过8个字符。\n");
					form.addCommand(this.cancelCommand);
					form.addCommand(this.okCommand);
					display.setCurrent(form);
            		form.setCommandListener(this);
				}
        		break;
        	case 2:
				scrollPage();
				// Select goes to screen 22 (2+20) with its check flag set, so run asks whether the
				// user name exists before submitting.
				if(this.keyCode== this.selectKey || this.keyCode==-this.selectKey)
        		{
        			flags[22][0]=true;
        			this.screen+=20;
        		}
				if(keyCode==this.backKey || this.keyCode==-this.backKey)
				{
                   this.running=false;
                   display.setCurrent(this.returnScreen);
                   GameCanvas.pauseGame();
				}
				// FIRE looks up the online table on screen 11.
				if(this.gameAction==FIRE)
				{
        			this.flags[11][1]=true;
        			screen=11;
				}
        		break;
        	case 3:
         		scrollPage();
        		if(this.keyCode==this.selectKey || this.keyCode==-this.selectKey)
        		{
        			this.flags[11][1]=true;
        			screen=11;
        		}
				if(keyCode==this.backKey || this.keyCode==-this.backKey)
        		{
        			screen=2;
        		}
        		break;        	
        	case 4:
         		scrollPage();
				if(keyCode==this.backKey || this.keyCode==-this.backKey)
        		{
        			screen=2;
        		}
        		if(this.keyCode==this.selectKey || this.keyCode==-this.selectKey)
        		{
        			this.flags[11][1]=true;
        			screen=11;
        		}
        		break;        	
        	case 5:
         		scrollPage();
				if(keyCode==this.backKey || this.keyCode==-this.backKey)
        		{
        			screen=2;
        		}
        		if(this.keyCode==this.selectKey || this.keyCode==-this.selectKey)
        		{
        			this.flags[11][1]=true;
        			screen=11;
        		}
        		break;        	
        	case 6:
         		scrollPage();
				// On screen 6, FIRE requests the general online table (13), and select requests
				// this game's own top list (15).
				if(this.gameAction==FIRE)
        		{
        			screen=13;
        			this.flags[13][0]=true;
        		}
            	if(this.keyCode==this.selectKey || this.keyCode==-this.selectKey)
        		{			
        			screen=15;
        			this.flags[15][0]=true;
        		}
				if(keyCode==this.backKey || this.keyCode==-this.backKey)
				{
                   this.running=false;
                   display.setCurrent(this.returnScreen);
                   GameCanvas.pauseGame();
				}
        		break;
        	case 7:
        	case 8:
         		scrollPage();
				if(keyCode==this.backKey || this.keyCode==-this.backKey)
        		{
        			screen=2;
					// Returns to the in-game menu (6) when the canvas was entered through
					// startGame, else to the local table.
					if(this.inGame)
						screen=6;
        		}
        		break;
 			case 12:
				if(this.keyCode==this.backKey || this.keyCode==-this.backKey)
        		{
        			screen=6;
        		}
         		scrollPage();
				break;
 			case 14:
				if(this.keyCode==this.backKey || this.keyCode==-this.backKey)
        		{
					if(this.returnToMenu)
               			screen=6;
               		else
               			screen=32;
        		}
         		// Each direction shifts a four-bit code into keySequence: UP 1, DOWN 2, LEFT 3,
         		// RIGHT 4. The last eight presses must be down, down, up, up, right, left, right,
         		// left to give 0x22114343.
         		if(this.gameAction==DOWN)
				{
					keySequence=keySequence<<4|2;
					if(keySequence==0x22114343)
					{
						this.debugDisplay=true;
					}
				}
		 		if(this.gameAction==UP)
		 		{
		 			keySequence=keySequence<<4|1;
					if(keySequence==0x22114343)
					{
						this.debugDisplay=true;
					}
				}
				if(this.gameAction==LEFT)
				{
		 			keySequence=keySequence<<4|3;
					if(keySequence==0x22114343)
					{
						this.debugDisplay=true;
					}
				}
		 		if(this.gameAction==RIGHT)
				{
		 			keySequence=keySequence<<4|4;
					if(keySequence==0x22114343)
					{
						this.debugDisplay=true;
					}
				}
        		break;
        	case 40://drawMenu已处理按键
        	case 42:
        		break;
        	case 54:
				if(this.keyCode==this.backKey || this.keyCode==-this.backKey)
        		{
            		this.screen=40;
                }
	    		break;
        	default:
				if(this.keyCode==this.backKey || this.keyCode==-this.backKey)
				{
                   this.running=false;
                   display.setCurrent(this.returnScreen);
                   GameCanvas.pauseGame();
				}
				break;
        }
        // Clearing here stops the next paint from handling the same press again.
        keyCode=0;	
        gameAction=0;
	
		// The debug view outlines the canvas and shows the screen number.
		if(this.debugDisplay)
		{
			g.setColor(0x122C71);
			g.drawRect(0,0,width-1,height-1);
			g.drawRect(1,1,width-3,height-3);
            drawLabelBox(width/2,0,""+screen+"  ",g);
		}
    }

    /**
     * Polling loop on its own thread. Each pass paints synchronously (which also handles keys),
     * clears the key state, performs the network step for the current screen, then sleeps 100 ms.
     * Any exception from a step shows the connection-failure text on screen 14. The loop ends once
     * a back-key exit clears running, and running is then set true again.
     */
    public final void run() 
    {
       while(running)
       {
    		this.repaint();
    		this.serviceRepaints();
    		this.gameAction=0;
    		this.keyCode=0;
    		try
    		{  
	            switch (screen)
	            {
		            case 11://查询网络排行榜
		            {
	           			// Fetches the general table, then searches the first five rows for
	           			// userName. A match gives its one-based rank and screen 7, otherwise
	           			// screen 8; "10000" marks no match.
	           			this.parseRows(this.requestData(4),false);
	        			this.requestData(3);
	        			String temp="10000";
	      				for(int i=0;i<5;i++)
	      				{
	      					if(this.userName.equals(this.lines[i*3+1]))
	      					{
	      						temp=""+(i+1);
	      					}
	      				}
	      				if(Integer.parseInt(temp.trim())<=5)
	      				{
	      					this.rankIndex=Integer.parseInt(temp.trim());
	      					this.screen=7;
	      				}
	      				else
	      				{
	      					this.screen=8;
	      				}
		            	this.resetFlags(this.flags,11);
		            	break;
		            }
	            case 13:
            		this.parseRows(this.requestData(4),false);
            		this.screen=8;
            		this.resetFlags(this.flags,13);
	            	break;
				case 15://请求自定义排行榜
					// The request runs only when screen 6 set flags[15][0]; the row is cleared
					// either way.
					if(flags[15][0])
					{	
	        			this.request="gameId="+this.gameId+"&top="+this.topCount;
		            	this.parseRows(postRequest(this.chartPath,this.request),false);
		            	this.request=null;
		            	this.screen=12;
		            }
		            this.resetFlags(this.flags,15);
	            	break;
	           	case 22://查询用户名是否存在
	            	if(this.flags[22][0])
	            	{
		            	// The reply must be a single character: n/N and y/Y both lead to
		            	// submission on screen 24 with different flags, and 0 leads to sign-up on
		            	// screen 23. A reply of any other length shows the failure text on screen
		            	// 14.
		            	String result=this.requestData(5);
						if(result!=null&&result.length()==1)
						{
							if(result.trim().equals("n")||result.trim().equals("N"))
							{
								this.screen=24;
								flags[24][0]=true;
								break;
							}
							if(result.trim().equals("y")||result.trim().equals("Y"))
							{
								this.screen=24;
								flags[24][1]=true;
								break;
							}
							if(result.trim().equals("0"))
							{
								this.screen=23;
								flags[23][0]=true;
								break;
							}
						}
						else
						{
							this.lines=new String[]{"网络连接失败","请检查手机设","置，然后再试"};
							screen=14;
						}
	            	}
	            	if(flags[22][1])
	            	{
						this.requestData(2);
	            	}
	            	this.resetFlags(this.flags,22);
	            	break;
	            // Registers the user and submits the score, keeping the reply as rankText, then
	            // loads the table with the player's own row appended and shows screen 3.
	            case 23://注册后提交分数
		        	if(this.flags[23][0])
	        		{
		                this.request="userName="+this.userName+"&userPass="+this.password;
		                postRequest(this.signupPath,this.request);
		                this.request="gameId="+this.gameId+"&userName="+this.userName+"&userPass="+this.password+"&userScore="+this.score;
	        	        this.rankText=postRequest(this.submitPath,this.request);
		                this.request="gameId="+this.gameId+"&top="+this.topCount;
		                this.parseRows(postRequest(this.chartPath,this.request),true);
		                this.screen=3;
		            }
		            resetFlags(this.flags,23);
		            break;
	            // Submits the score and reads the reply as the player's rank; an empty reply shows
	            // the failure text. Example: rank "12" exceeds five, so the table gets the self
	            // row plus a best-rank row from a mode-3 query and moves to screen 5. Rank "3"
	            // shows the plain table on screen 4 with zero-based row 2 in red.
	            case 24://提交分数
					this.request="gameId="+this.gameId+"&userName="+this.userName+"&userPass="+this.password+"&userScore="+this.score;
					this.rankText=postRequest(this.submitPath,this.request);
 					if(this.rankText.length()!=0)
					{
						if(Integer.parseInt(this.rankText)>5)
						{	
							this.request="gameId="+this.gameId+"&top="+this.topCount;
							this.parseRows(postRequest(this.chartPath,this.request),true);
							this.bestRank=Integer.parseInt(this.requestData(3));
							rowCount++;
							this.lines[rowCount*3]="";
							this.lines[rowCount*3+1]="";
							this.lines[rowCount*3+2]="您的最高排名 :"+bestRank;
							this.screen=5;
							this.rankIndex=Integer.parseInt(this.rankText.trim());
						}
						else
						{
							this.request="gameId="+this.gameId+"&top="+this.topCount;
							this.parseRows(postRequest(this.chartPath,this.request),false);
							this.screen=4;
							this.rankIndex=Integer.parseInt(this.rankText.trim());
						}
					}
					else
					{
						this.lines=new String[]{"网络连接失败","请检查手机设","置，然后再试"};
						this.screen=14;
					}
			        this.resetFlags(this.flags,24);
					break;
	        	// Asks whether the user took part (mode 5). Anything but y/Y goes to screen 37;
	        	// otherwise the per-game scores from mode 1 are parsed and rated on screen 34.
	        	case 33://玩家是否参赛
					if(this.flags[33][0])
					{
						String result=this.requestData(5);
						if(result!=null&&result.length()==1)
						{
							if(!result.trim().equals("y")&&!result.trim().equals("Y"))
							{
								this.screen=37;
								break;
							}
							this.parseRows(this.requestData(1),false);
							this.screen=34;
							this.computeRating();
							break;
						}
						this.lines=new String[]{"网络连接失败","请检查手机设","置，然后再试"};
						screen=14;
					}
	        		this.resetFlags(this.flags,33);
	        		break;
				// Runs on each pass while screen is 41; testConnection moves the screen to 40 or
				// 54, so it runs once.
				case 41:
					this.testConnection();
			        this.resetFlags(this.flags,41);
					break;
				default:
					break;
	            }
    		}
    		catch(Exception e)
    		{
    			this.rowCount=0;
    			this.lines=new String[3];
    			this.lines[0]="网络连接失败";
    			this.lines[1]="请检查手机设";
    			this.lines[2]="置，然后再试";
    			e.printStackTrace();
    			this.screen=14;
    			this.keySequence=0;
    		}
	        try 
	        {
	            Thread.sleep(100);
	        }catch (Exception e) {}
    	}
    	this.running=true;
    }
    	    
    /**
     * Opens the in-game menu (screen 6) for the given game id and starts a new polling thread.
     */
    public final void startGame(int game)
    {
        this.gameId=game;
        this.page=0;
        this.tick=0;
		this.screen=6;
        inGame=true;
        this.running=true;
		new Thread(this).start();
        display.setCurrent(this);
    }

    /**
     * Stores the score for the game and finds its place in the local table; the last slot set,
     * which is the smallest beaten, wins. Example: scores 900, 700, 500, 300, 100 and score 600
     * set insertIndex to 5, then 4, then 3. A score of 50 leaves it at 6 and goes straight to
     * screen 6 instead of name entry.
     */
    public final void submitScore(int game,int score)
    {
		this.page=0;
		this.tick=0;
		this.screen=0;
		this.gameId=game;
		this.score=score;
		this.running=true;
		new Thread(this).start();
		this.insertIndex=this.names.length+1;
		for(int i=this.names.length;i>0;i--)
		{
			if(score>Integer.parseInt(scores[i-1]))
				this.insertIndex=i;
		}
		if(this.insertIndex!=this.names.length+1)
		{
			this.screen=1;
			this.page=0;
		}
		else
		{
			this.screen=6;
		}
		display.setCurrent(this);
    }

    /**
     * Shows menu screen 40 with the message overlay off, and keeps gameOver, which picks the
     * menu's soft-key labels.
     */
    public final void showEndScreen(boolean gameOver)
    {
    		this.screen=40;
            this.running=true;
    		new Thread(this).start();
    		display.setCurrent(this);
            this.showMessage=false;
	        this.gameOver=gameOver;
    }
    
    /**
     * Draws the menu and handles its keys, since paint leaves screen 40 to it. Banner rows come
     * from tips, then visibleRows-1 game names starting at menuState[0] and wrapping over
     * menuState[1]. The row at visibleRows/2 is highlighted: with 4 rows, items menuState[0] to
     * menuState[0]+2 are drawn and the middle one is lit.
     */
    private void drawMenu(Graphics g)
    {	
		g.setClip(0,0,width,height);
		g.setColor(bannerColor);
		g.fillRect(0,0,width,clipHeight);
		for(int i=0;!tips[i].equals("");i++)
		{
			g.setColor(0x475FB1);
			g.fillRect(0,0+i*lineHeight,clipWidth,lineHeight);
			g.setColor(0xC9DCD2);
			g.drawString(tips[i],clipWidth/2,0+i*lineHeight,Graphics.TOP|Graphics.HCENTER);
		}
		visibleRows=0;
		if(clipHeight>200)
		{
			visibleRows=6;
		}
		else
		{
			visibleRows=4;
		}
		int item=menuState[0];
		for(int i=1;i<visibleRows;i++)
		{
			g.setColor(0x000000);
			if(visibleRows==4)
			{
				g.fillRect(charWidth/2,clipHeight/2+(i-2)*lineHeight,clipWidth-charWidth,lineHeight);
			}
			else
			{
				g.fillRect(charWidth/2,clipHeight/2-25+(i-2)*lineHeight,clipWidth-charWidth,lineHeight);
			}
			
			if(i==visibleRows/2)
				g.setColor(selectedColor);
			else
				g.setColor(textColor);
			//名称过长时改用短名称
			if(visibleRows==4)
			{
				// A long name that would not fit within one character width of each edge is
				// replaced by its short form; item++ moves to the next game either way.
				if(labelFont.stringWidth(longNames[item%menuState[1]])>clipWidth-2*charWidth)
				{
					g.drawString(shortNames[item++%menuState[1]],charWidth,clipHeight/2+(i-2)*lineHeight,Graphics.TOP|Graphics.LEFT);
				}
				else
				{
					g.drawString(longNames[item++%menuState[1]],charWidth,clipHeight/2+(i-2)*lineHeight,Graphics.TOP|Graphics.LEFT);
				}
			}
			else
			{
				if(labelFont.stringWidth(longNames[item%menuState[1]])>clipWidth-2*charWidth)
				{
					g.drawString(shortNames[item++%menuState[1]],charWidth,clipHeight/2-25+(i-2)*lineHeight,Graphics.TOP|Graphics.LEFT);
				}
				else
				{
					g.drawString(longNames[item++%menuState[1]],charWidth,clipHeight/2-25+(i-2)*lineHeight,Graphics.TOP|Graphics.LEFT);
				}
			}
		}
		
		if(this.gameAction!=0 && showMessage)
		{
			showMessage=false;
		}
		
		// UP wraps from 0 to the last item (4 of 5); DOWN wraps from 4 back to 0.
		if(this.gameAction==UP)
		{
			if((--menuState[0])<0)
				menuState[0]=(byte)(menuState[1]-1);
		}
		if(this.gameAction==DOWN)
			menuState[0]=(byte)(++menuState[0]%menuState[1]);

		// Select moves to screen 41 so that run performs testConnection, and draws a sending
		// overlay for this frame.
		if(this.keyCode==this.selectKey || this.keyCode==-this.selectKey)
		{
			screen=41;
			this.flags[41][0]=true;

		    g.setColor(0x000000);
		    g.fillRect(2,clipHeight/4,clipWidth-4,clipHeight/2);
		    g.setColor(bannerColor);
		    g.drawRect(1,clipHeight/4-1,clipWidth-4+2,clipHeight/2+2);
		    g.setColor(accentColor);
            g.drawString("信息发送中",width/2,clipHeight/4,Graphics.TOP|Graphics.HCENTER);
	    }
		else
		{
			if(this.keyCode==this.backKey || this.keyCode==-this.backKey)
		    {
			   if(gameOver)
			   {
		           this.running=false;
	               display.setCurrent(this.returnScreen);
	               GameCanvas.pauseGame();
		       }
			   else
			   {
		           this.running=false;
	               display.setCurrent(this.returnScreen);
	               GameCanvas.pauseGame();
		       }
			}

			// Label placement depends on swapKeys; the second label also depends on gameOver.
			if(swapKeys)
			{
				drawMenuItem(g,softLabels[0],0,clipHeight-lineHeight,textColor,0);
			}
			else
			{
				drawMenuItem(g,softLabels[0],clipWidth-labelFont.stringWidth(softLabels[0])-2,clipHeight-lineHeight,textColor,0);
			}
			if(swapKeys)
			{
				if(gameOver)
				{
					drawMenuItem(g,softLabels[1],clipWidth-labelFont.stringWidth(softLabels[1])-2,clipHeight-lineHeight,textColor,0);
				}
				else
				{
					drawMenuItem(g,softLabels[2],clipWidth-labelFont.stringWidth(softLabels[2])-2,clipHeight-lineHeight,textColor,0);
				}
			}
			else
			{
				if(!gameOver)
				{
					drawMenuItem(g,softLabels[1],0,clipHeight-lineHeight,textColor,0);
				}
				else
				{
					drawMenuItem(g,softLabels[2],0,clipHeight-lineHeight,textColor,0);
				}
			}
			// The confirmation overlay counts messageTimer down once per menu repaint, and each
			// key press in keyPressed also uses one step; it hides once the count goes below 1.
			if(showMessage==true )
	        {
	     		g.setColor(0x000000);
	     		g.fillRect(2,clipHeight/4,clipWidth-4,clipHeight/2);
	     		g.setColor(bannerColor);
	     		g.drawRect(1,clipHeight/4-1,clipWidth-4+2,clipHeight/2+2);
	     		g.setColor(accentColor);
	            g.drawString("操作完毕,请查收",4,clipHeight/4,Graphics.TOP|Graphics.LEFT);
	            if(this.messageTimer<1)
	            {
	            	this.showMessage=false;
	            }
	            this.messageTimer--;
	        }
		}
	}

	/**
	 * Draws s at (x,y) on a filled box one pixel larger than the text on each side.
	 */
	private void drawMenuItem(Graphics g, String s,int x,int y,int fontColor,int backColor)
	{
		g.setColor(backColor);
		g.fillRect(x,y-1,labelFont.stringWidth(s)+2,labelFont.getHeight()+2);
		g.setColor(fontColor);
		g.drawString(s,x+1,y,Graphics.TOP|Graphics.LEFT);
	}

}
