package rego.printlib.export;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;

import rego.printlib.barcode.BarcodePrinter;
import rego.printlib.barcode.DrawTools;
import rego.printlib.barcode.PrintCanvas;
import rego.printlib.barcode.TextPrinter;
import rego.printlib.printdeviceorganizer.device.PrinterManager;
import rego.printlib.printdeviceorganizer.device.Printer;
import rego.printlib.printdeviceorganizer.interacion.BluetoothChannel;

/**
 * 本类负责所有命令的下达。
 */
public class regoPrinter
{
	/**
	 * Most ASCII commands overwrite this shared array before sending, even when the printer id is
	 * unknown. A call that reuses it without rebuilding it picks up the previous command's values.
	 */
	Integer[] m_dataPara;
	
    private static final String[] mSupportPageMode = {
        "NONE", "RG-DT1", "RG-DT2"
    };

	private PrinterManager mPrinterAdapter = new PrinterManager();			
	
	public regoPrinter(Context con)
	{
		super();
		
		// The context is static, so every instance shares it, and the most recently constructed
		// instance sets it.
		PrinterManager.context = con;
	}
	
	public ArrayList CON_GetSupportPrinters()
	{
		return PrinterManager.supportedPrinters;
	}
	
    public String[] CON_GetSupportPageMode()
    {
        return mSupportPageMode;
    }
	
    /**
     * Get device list
     *
     * @param int PortType
     * @return ArrayList
     */
    public ArrayList CON_GetWirelessDevices(int PortType)
    {
        // Only 0 lists paired Bluetooth devices. Any other port type returns null, so callers must
        // check for it.
        switch (PortType)
        {
            case 0:
                return BluetoothChannel.listPairedDevices();
            case 1:
            default:
                return null;
        }
    }

    /**
     * Bind device with printer ID
     *
     * @param String device name, String device address, int PageMode
     * @return int result
     */
    public int CON_ConnectDevices(String deviceName, String deviceAddr, int PageMode)
    {
        return mPrinterAdapter.connect(deviceName, deviceAddr);
    }

    /**
     * Disconnect the printer ID with the bind device
     *
     * @param int BindPrinterID
     * @return int result
     */
    public int CON_CloseDevices(int printerId)
    {
        return mPrinterAdapter.close(printerId);
    }

    /**
     * Start Page
     *
     * @param int PrinterID
     * @param boolean isLabel
     * @param int width
     * @param int length
     * @return int pageCount
     */
    public int CON_PageStart(int printerId, boolean isLabel, int width, int length)
    {
    	Printer printer = mPrinterAdapter.getPrinter(printerId);
	    // Every command returns 0 when the printer id is not bound to a connected device. In that
	    // case nothing is sent.
	    if(printer != null)
	    {
	    	return printer.startPage(isLabel, width, length);
	    }
        return 0;
    }

    /**
     * End Page
     *
     * @param int PrinterID
     * @param int PrintMode
     * @return int pageCount
     */
    public int CON_PageEnd(int printerId, int PrintMode)
    {
	    Printer printer = mPrinterAdapter.getPrinter(printerId);
	    if(printer != null)
	    {
	    	// The int mode is converted through TemplateMode.fromCode before the page is ended.
	    	TemplateMode mode = TemplateMode.fromCode(PrintMode) ;
	    	return printer.endPage(mode);
	    }
        return 0;   
    }

    /**
     * Set speed
     *
     * @param int PrinterID
     * @param int speed
     * @return int pageCount
     */
    public int CON_SetSpeed(int printerId, int speed)
    {
	    Printer printer = mPrinterAdapter.getPrinter(printerId);
	    m_dataPara = new Integer[]{speed};
	    if(printer != null)
	    {
	    	return printer.sendCommand("speed", m_dataPara, null, null);
	    }
        return 0;
    }


    /**
     * Set density
     *
     * @param int PrinterID
     * @param int density
     * @return int pageCount
     */
    public int CON_SetDensity(int printerId, int density)
    {
	    Printer printer = mPrinterAdapter.getPrinter(printerId);
	    m_dataPara = new Integer[]{density};
	    if(printer != null)
	    {
	    	return printer.sendCommand("density", m_dataPara, null, null);
	    }
	    return 0;
    }

    /**
     * Set PrintDirection
     *
     * @param int PrinterID
     * @param int direction
     * @return int pageCount
     */
    public int CON_SetPrintDirection(int printerId, int direction)  
    {
	    Printer printer = mPrinterAdapter.getPrinter(printerId);
	    m_dataPara = new Integer[]{direction};
	    if(printer != null)
	    {
	    	return printer.sendCommand("direction", m_dataPara, null, null);
	    }
	    return 0;
    }
    
    /**
     * Query Printer Status
     *
     * @param int PrinterID
     * @return int status
     */
    public int CON_QueryStatus(int printerId)
    {
        Printer printer = mPrinterAdapter.getPrinter(printerId);
        if(printer != null)
        {
        	return printer.queryStatus();
        }
        
        return 0;
    }
    
    /**
     * Query Version
     *
     * @return String 返回REGOLIB包版本号
     */    
    public String CON_QueryVersion()
    {
    	return preDefiniation.SDK_VERSION;
    }
    
    //    2）	ASCII打印命令字
    
    /**
     * ASCII command fox print CrLf
     *
     * @param int PrinterID
     * @param int size
     * @return int pageCount
     */
    public int ASCII_CtrlPrintCRLF(int printerId, int size)
    {
    	int cnt = 0;
    	Printer printer = mPrinterAdapter.getPrinter(printerId);
	    if(printer != null)
	    {
		    for(int i = 0; i < size; i++)
		    {
		    	// Only the result of the last line feed is returned. A size of 0 or less sends
		    	// nothing and returns 0.
		    	cnt = printer.sendCommand("crlf", null, null, null);
		    }
		    
		    return cnt;
	    }
        return cnt;
    }
    
    /**
     * ASCII command fox print CutPaper
     *
     * @param int PrinterID
     * @param int distance
     * @param int mode
     * @return int pageCount
     */
    public int ASCII_CtrlCutPaper(int printerId, int distance, int mode)
    {
    	int cnt = 0;
	    Printer printer = mPrinterAdapter.getPrinter(printerId);
	    m_dataPara = new Integer[2];
	    m_dataPara[0] = distance;
	    m_dataPara[1] = mode; 
	    if(printer != null)
	    {
	    	cnt = printer.sendCommand("cutpaper", m_dataPara, null, null);
	    }
        return cnt;        
    }

    
    /**
     * ASCII command fox print BlackMark
     *
     * @param int PrinterID
     * @return int pageCount
     */
    public int ASCII_CtrlBlackMark(int printerId)
    {
        Printer printer = mPrinterAdapter.getPrinter(printerId);
        if(printer != null)
        {
        	return printer.sendCommand("blackmark", null, null, null);
        }
        return 0;        
    }
    
    /**
     * ASCII command fox print String with Size
     *
     * @param int PrinterID
     * @param int xStart
     * @param int yStart
     * @param int height
     * @param int wide
     * @param int charLen
     * @param String text
     * @param String format
     * @return int pageCount
     */
    public int ASCII_PrintString(int printerId, int xStart, int yStart, int height, int wide, int charLen, String text, String format)
    {    	
    	m_dataPara = new Integer[9];
    	m_dataPara[0] = wide;
    	m_dataPara[1] = xStart;
    	m_dataPara[2] = yStart;
    	m_dataPara[3] = height;
    	m_dataPara[4] = charLen;
		// Slots 5 to 8 repeat wide, yStart, xStart and charLen in a different order from slots 0
		// to 4. A change to one parameter must keep both copies in step.
		m_dataPara[5] = wide;
    	m_dataPara[6] = yStart;
    	m_dataPara[7] = xStart;
    	m_dataPara[8] = charLen;
    	Printer printer = mPrinterAdapter.getPrinter(printerId);
    	if(printer != null)
	    {
	    	return printer.sendCommand("text", m_dataPara, text, format);
	    }
    	
    	return 0;
    }

    /**
     * ASCII command fox print String
     *
     * @param int PrinterID
     * @param int Xstart
     * @param int YStart
     * @param int charLen
     * @param int height
     * @param String text
     * @param String format
     * @return int pageCount
     */
    public int ASCII_PrintString(int printerId, int xStart, int yStart, int charLen, int height, String text, String format) 
    {
	    // This overload sends the same "text" command as the nine-slot form, but with only four
	    // values.
	    m_dataPara = new Integer[4];
	    m_dataPara[0] = xStart;
	    m_dataPara[1] = yStart;
	    m_dataPara[2] = charLen;
	    m_dataPara[3] = height;
	    Printer printer = mPrinterAdapter.getPrinter(printerId);
	    if(printer != null)
	    {
	    	return printer.sendCommand("text", m_dataPara, text, format);
	    }
	
	    return 0;
    }
    
    /**
     * ASCII command fox print DataBuffer, just sent as the text context, no 0A code will do.
     *
     * @param int PrinterID
     * @param byte[] Buffer
     * @param int size
     * @return int pageCount
     */
    public int ASCII_PrintBuffer(int printerId, byte[] buffer, int size)
    {
        Printer printer = mPrinterAdapter.getPrinter(printerId);
        if(printer != null)
        {
        	// The bytes from 0 to size are written as they are, with no line feed appended.
        	return printer.writeBytes(buffer, 0, size);
        }
        return 0;
    }
    
    /**
     * ASCII command fox print Flash Picture
     *
     * @param int PrinterID
     * @param int Index
     * @return int pageCount
     */
    public int ASCII_PrintFlashPic(int printerId, int picIndex)  
    {
	    // A local array is used here, so m_dataPara keeps its previous contents.
	    Integer[] dataPara = new Integer[1];
	    dataPara[0] = picIndex;
        Printer printer = mPrinterAdapter.getPrinter(printerId);
        if(printer != null)
        {
        	return printer.sendCommand("flashpic", dataPara, null, null);
        }
        return 0;
    }
    
    /**
     * ASCII command fox print 1D Barcode
     *
     * @param int PrinterID
     * @param int BarType
     * @param int BarWidth
     * @param int BarInitWide
     * @param int BarHeight
     * @param String BarText
     * @return int pageCount
     */
    public int ASCII_Print1DBarcode(int printerId, int BarType, int BarWidth, int BarInitWide, int BarHeight, String BarText) 
    {
	    String BarData = BarText;

	    // CODE128 gets the "{B" prefix in front of the data
	    if (BarcodeType.BT_CODE128.getValue() == BarType) 
	    {
	        // The "{B" prefix is added before the length is taken, so the length includes it. For
	        // example, "1234" becomes "{B1234" with length 6.
	        BarData = "{B";  
		    BarData += BarText;
	    }
	
	    m_dataPara = new Integer[5];
	    m_dataPara[0] = BarHeight;
	    m_dataPara[1] = BarInitWide;
	    m_dataPara[2] = BarWidth;
	    m_dataPara[3] = BarType;
	    m_dataPara[4] = BarData.length();
	
	    Printer printer = mPrinterAdapter.getPrinter(printerId);
	    if(printer != null)
	    {
	    	return printer.sendCommand("barcode_1dprint", m_dataPara, BarData, "gb2312");	    
	    }
	    
	    return 0;
    }

    /**
     * ASCII command fox print 1D Barcode
     *
     * @param int PrinterID
     * @param int dPIX
     * @param int dWIDTH
     * @param int dCODE
     * @param int dSPEC
     * @param int dLEN
     * @param String BarText
     * @return int pageCount
     */
    public int ASCII_Print1DBarcode(int printerId, int dPIX, int dWIDTH, int dCODE, int dSPEC, int dLEN, String BarText) 
    {    	
	    m_dataPara = new Integer[5];
	    m_dataPara[0] = dPIX;
	    // The slot order differs from the parameter order: dSPEC goes before dWIDTH. The length is
	    // sent exactly as given in dLEN and is not derived from BarText.
	    m_dataPara[1] = dSPEC;
	    m_dataPara[2] = dWIDTH;
	    m_dataPara[3] = dCODE;
	    m_dataPara[4] = dLEN;
	    Printer printer = mPrinterAdapter.getPrinter(printerId);
	    if(printer != null)
	    {
	    	return printer.sendCommand("barcode_1dprint", m_dataPara, BarText, "gb2312");	    	
	    }
	    
	    return 0;
    }
    
    /**
     * ASCII command fox print 2D Barcode
     *
     * @param int PrinterID
     * @param int BarType
     * @param String BarText
     * @param int Wight
     * @param int sizeSota
     * @param int EccLevel
     * @return int pageCount
     */
    public int ASCII_Print2DBarcode(int printerId, int barType, String barText, int wight, int sizeSota, int EccLevel) 
    {
	    String RG_PRN_BAR_CommData;
	
	    BarcodeType barcodetype;
	    barcodetype = BarcodeType.fromValue(barType);
	    switch (barcodetype) 
	    {
            case BT_PDF417:
                RG_PRN_BAR_CommData = "barcode_2dPDF417";
                break;
            case BT_DATAMATIC:
    	        RG_PRN_BAR_CommData = "barcode_2dMATRIX";
    		    break;
            case BT_QRcode:
            default:
    	        RG_PRN_BAR_CommData = "barcode_2dQRCODE";
    	        break;
	    }
	    Integer[] dataPara = new Integer[5];
	    dataPara[0] = wight;
	    dataPara[1] = sizeSota;
	    dataPara[2] = EccLevel;
	    // The data length is sent as a low byte and a high byte. For example, 300 characters gives
	    // 44 and 1. Lengths of 65536 and above do not fit in these two bytes.
	    dataPara[3] = barText.length() % 256;
	    dataPara[4] = barText.length() / 256;	
	    Printer printer = mPrinterAdapter.getPrinter(printerId);
	    if(printer != null)
	    {
	    	return printer.sendCommand(RG_PRN_BAR_CommData, dataPara, barText, "gb2312");
	    	
	    }
	    return 0;
    }
    
    public int ASCII_PrintTabString(int printerId, byte[] textBuf, ArrayList mHorPositions, String Format)
    {
    	return 0;
    }

    
    /**
     * ASCII command fox print Reset Printer
     *
     * @param int PrinterID
     * @return int pageCount
     */
    public int ASCII_CtrlReset(int printerId)  
    {
	    Printer printer = mPrinterAdapter.getPrinter(printerId);
	    if(printer != null)
	    {
	    	return printer.sendCommand("init_printer", null, null, null);
	    }
	    
	    return 0;
    }

    /**
     * ASCII command fox print FeedLine
     *
     * @param int PrinterID
     * @param int EnterLinesCount
     * @return int pageCount
     */
    public int ASCII_CtrlFeedLines(int printerId, int EnterLinesCount)
    {
	    Printer printer = mPrinterAdapter.getPrinter(printerId);
	    m_dataPara = new Integer[1]; 
	    m_dataPara[0] = EnterLinesCount;
	    if(printer != null)
	    {
	    	return printer.sendCommand("feedlines", m_dataPara, null, null);
	    }
	    
	    return 0;
    }

    /**
     * ASCII command fox print Set Absolute Horizon Position
     *
     * @param int PrinterID
     * @param int LeftSpace
     * @param int PrintLen
     * @return pageCount
     */
    public int ASCII_CtrlPrintPosition(int printerId, int leftSpace, int printLen) 
    {
	    Printer printer = mPrinterAdapter.getPrinter(printerId);
	    if(printer == null)
		    return 0;
  	
	    m_dataPara = new Integer[2]; 
	    // Each value is split into low and high bytes. For example, 384 gives 128 and 1. The same
	    // array is refilled for the second command.
	    m_dataPara[0] = (leftSpace % 256);
	    m_dataPara[1] = (leftSpace / 256);
	    printer.sendCommand("leftmargin", m_dataPara, null, null);
	    m_dataPara[0] = (printLen % 256);
	    m_dataPara[1] = (printLen / 256);
	    // The leftmargin result is discarded. Only the printwidth result is returned, so a failed
	    // margin command is not reported.
	    return printer.sendCommand("printwidth", m_dataPara, null, null);
    }

    /**
     * ASCII command fox print 倒打印
     *
     * @param int PrinterID
     * @param boolean flag
     * @return pageCount
     */
    public int ASCII_CtrlOppositeColor(int printerId, boolean flag) 
    {
	    m_dataPara = new Integer[1];    
	    m_dataPara[0] = flag ? 1 : 0;
	    Printer printer = mPrinterAdapter.getPrinter(printerId);
	    if(printer != null)
	    {
	    	return printer.sendCommand("opposite", m_dataPara, null, null);
	    }
	    
	    return 0;
    }

    /**
     * ASCII command fox print Line Spacing
     *
     * @param int PrinterID
     * @param int linespace
     * @return pageCount
     */
    public int ASCII_CtrlSetLineSpace(int printerId, int lineSpacing)  
    {
	    m_dataPara = new Integer[1]; 
	    m_dataPara[0] = lineSpacing;
	    Printer printer = mPrinterAdapter.getPrinter(printerId);
	    if(printer != null)
	    {
	    	return printer.sendCommand("linespace", m_dataPara, null, null);
	    }
	    
	    return 0;    
    }

    /**
     * ASCII command fox print Align Type
     *
     * @param int PrinterID
     * @param int alignType
     * @return pageCount
     */
    public int ASCII_CtrlAlignType(int printerId, int alignType)  
    {
	    m_dataPara = new Integer[1]; 
	    m_dataPara[0] = alignType;
	    Printer printer = mPrinterAdapter.getPrinter(printerId);
	    if(printer != null)
	    {
	    	return printer.sendCommand("align", m_dataPara, null, null);
	    }
	    return 0;
    }

    /**
     * ASCII command fox print Duple print
     *
     * @param int PrinterID
     * @param boolean flag
     * @return pageCount
     */
    public int ASCII_CtrlDuplePrint(int printerId, boolean flag)  
    {
	    m_dataPara = new Integer[1]; 
	    m_dataPara[0] = flag ? 1 : 0;
	    Printer printer = mPrinterAdapter.getPrinter(printerId);
	    if(printer != null)
	    {
	    	return printer.sendCommand("dupprint", m_dataPara, null, null);
	    }
	    return 0;
    }

    /**
     * ASCII command fox print Float Position
     *
     * @param int PrinterID
     * @param int horPos
     * @param int verPos
     * @return pageCount
     */
    public int ASCII_CtrlFloatPosition(int printerId, int horPos, int verPos) 
    {
	    return 0;
    }
    /**
     * ASCII command fox Print label
     *
     * @param int PrinterID
     * @return pageCount
     */
    public int ASCII_CtrlLabelPage(int printerId)  
    {
	    Printer printer = mPrinterAdapter.getPrinter(printerId);
	    if(printer != null)
	    {
	    	// This sends whatever m_dataPara the previous command on this instance left behind. It
	    	// is not rebuilt here, so the bytes depend on call order.
	    	return printer.sendCommand("label", m_dataPara, null, null);
	    }
	    
	    return 0;
    }
    
    /**
     * ASCII command fox Open Cash Driver
     *
     * @param int PrinterID
     * @return pageCount
     */
    public int ASCII_CtrlCashDraw(int printerId)  
    {
        Printer printer = mPrinterAdapter.getPrinter(printerId);
	    if(printer != null)
	    {
		    m_dataPara = new Integer[3];
		    // The pulse values are fixed at 70 and 70. Use the overload below to send other
		    // values.
		    m_dataPara[0] = 0;
		    m_dataPara[1] = 70;
		    m_dataPara[2] = 70;
		    return printer.sendCommand("cashdraw", m_dataPara, null, null);
	    }
	    
	    return 0;
    }
    
    
    public int ASCII_CtrlCashDraw(int printerId, int arg1, int arg2)  
    {
	    m_dataPara = new Integer[3];
	    m_dataPara[0] = 0;
	    m_dataPara[1] = arg1;
	    m_dataPara[2] = arg2;
        Printer printer = mPrinterAdapter.getPrinter(printerId);
	    if(printer != null)
	    {
	    	return printer.sendCommand("cashdraw", m_dataPara, null, null);
	    }
	    
	    return 0;
    }
        
    /**
     * Draw set rotate
     *
     * @param int PrinterID
     * @param int RotateMode
     * @return pageCount
     */
	public int DRAW_SetRotate(int printerId, int RotateMode)
	{
		int pageCount = 0;
		PrintCanvas mkPrintCanvas = mPrinterAdapter.getCanvas(printerId);
		if(mkPrintCanvas != null)
		{			
			// RotateMode is taken as degrees and converted through RotateAngle.fromDegrees.
			mkPrintCanvas.setRotation(RotateAngle.fromDegrees(RotateMode));
			pageCount = 1;
		}
		return pageCount;
	}
	
	/**
	 * Draw set line width
	 *
	 * @param int LineWidthInMm
	 * @return pageCount
	 */
	public int DRAW_SetLineWidth(int LineWidthInMm)
	{		
		// These DRAW_Set methods change static drawing state with no printer id. The setting
		// therefore applies to every printer and every later drawing call until it is changed
		// again.
		DrawTools.setStrokeWidth(LineWidthInMm);	
		return 1;
	}
	
	/**
	 * Draw set Line style
	 *
	 * @param Paint.Style PaintMode
	 * @return pageCount
	 */
	public int DRAW_SetLineStyle(Paint.Style PaintMode)
	{		
		DrawTools.setStyle(PaintMode);
		return 1;
	}
	
	/**
	 * Draw set fill mode
	 *
	 * @param boolean bEnableFill
	 * @return pageCount
	 */
	public int DRAW_SetFillMode(boolean bEnableFill)
	{
		DrawTools.setFill(bEnableFill);
		return 1;
	}	
	
	/**
	 * Draw set Font 
	 *
	 * @param boolean bold 粗体
	 * @param float skew 倾斜
	 * @param boolean underline 下划线
	 * @return pageCount
	 */
	public int DRAW_SetFont(boolean bold, float skew, boolean underline)
	{
		// Skew and underline are replaced on every call, not just bold.
		TextPrinter.configure(bold, skew, underline);
		return 1;
	}

	public int DRAW_CreateRotalBlock(int printerId, int rotalAngle, int anchorAngle, int startAngle, int endAngle, int radius)
	{
		return printerId;
	}
	
	/**
	 * Draw print line
	 *
	 * @param int printerId
	 * @param int startX
	 * @param int startY
	 * @param int endX
	 * @param int endY
	 * @return pageCount
	 */
	public int DRAW_PrintLine(int printerId, int startX, int startY, int endX, int endY)
	{	
		int pageCount = 0;
		PrintCanvas mkPrintCanvas = mPrinterAdapter.getCanvas(printerId);
		if(mkPrintCanvas != null)
		{
			DrawTools.drawLine(mkPrintCanvas, startX, startY, endX, endY);
			pageCount = 1;
		}
		return pageCount;
	}
	
	/**
	 * Draw print circle
	 *
	 * @param int printerId
	 * @param int centerX
	 * @param int centerY
	 * @param int diameter
	 * @return pageCount
	 */
	public int DRAW_PrintCircle(int printerId, int centerX, int centerY, int diameter)
	{
		int pageCount = 0;
		PrintCanvas mkPrintCanvas = mPrinterAdapter.getCanvas(printerId);
		if(mkPrintCanvas != null)
		{
			// The radius uses integer division, so an odd diameter rounds down. For example, 7
			// gives a radius of 3.
			DrawTools.drawCircle(mkPrintCanvas, centerX, centerY, diameter / 2);
			pageCount = 1;
		}
		return pageCount;
	}
	
	/**
	 * Draw print Rectangle or square
	 *
	 * @param int printerId
	 * @param int startX
	 * @param int startY
	 * @param int endX
	 * @param int endY
	 * @return pageCount
	 */
	public int DRAW_PrintRectangle(int printerId, int startX, int startY, int endX, int endY)
	{
		int pageCount = 0;
		PrintCanvas mkPrintCanvas = mPrinterAdapter.getCanvas(printerId);
		if(mkPrintCanvas != null)
		{
			DrawTools.drawRect(mkPrintCanvas, startX, startY, endX, endY);
			pageCount = 1;
		}
		return pageCount;
	}
	
	/**
	 * Draw print Oval
	 *
	 * @param int printerId
	 * @param int startX
	 * @param int startY
	 * @param int Width
	 * @param int Height
	 * @return pageCount
	 */
	public int DRAW_PrintOval(int printerId, int startX, int startY, int Width, int Height)
	{
		int pageCount = 0;
		PrintCanvas mkPrintCanvas = mPrinterAdapter.getCanvas(printerId);
		if(mkPrintCanvas != null)
		{
			// Width and height are turned into the right and bottom edges. For example, start
			// (10,20) with size 100x50 gives (110,70).
			DrawTools.drawOval(mkPrintCanvas, startX, startY, startX + Width, startY + Height);
			pageCount = 1;
		}
		return pageCount;
	}	
	
	/**
	 * Draw Text block
	 *
	 * @param int printerId
	 * @param int posX
	 * @param int posY
	 * @param String Text
	 * @param int fontSize
	 * @return pageCount
	 */
	public int DRAW_PrintText(int printerId, int posX, int posY, String Text, int fontSize)
	{
		int pageCount = 0;
		PrintCanvas mkPrintCanvas = mPrinterAdapter.getCanvas(printerId);
		if(mkPrintCanvas != null)
		{
			TextPrinter.drawPathText(mkPrintCanvas, posX, posY, Text, fontSize);
			pageCount = 1;
		}
		return pageCount;
	}
	
	/**
	 * Draw Picture
	 *
	 * @param int printerId
	 * @param String FileWithPath
	 * @param int posX
	 * @param int posY
	 * @param int PicWidth
	 * @param int PicHeight
	 * @return pageCount
	 */
	public int DRAW_PrintPicture(int printerId, String FileWithPath, int posX, int posY, int PicWidth, int PicHeight)
	{		
		int pageCount = 0;
		PrintCanvas mkPrintCanvas = mPrinterAdapter.getCanvas(printerId);
		if(mkPrintCanvas != null)
		{
			boolean bSucc;
			if(FileWithPath == null)
				bSucc = false;
			else
			{
				// decodeFile returns null for a missing or unreadable file, and the method then
				// returns 0.
				Bitmap image = BitmapFactory.decodeFile(FileWithPath);
				if(image == null)
					bSucc = false;
				else
				{
					// drawBitmap places the image at its own pixel size. Only the position is
					// converted to dots.
					mkPrintCanvas.canvas.drawBitmap(image, mkPrintCanvas.toDotsX(posX), mkPrintCanvas.toDotsY(posY), new Paint());
					mkPrintCanvas.path.reset();
					bSucc = true;
				}
			}
			if(bSucc)
				pageCount = 1;
		}
		return pageCount;
	}
	
	
	/**
	 * Draw Picture
	 *
	 * @param int printerId
	 * @param InputStream FilStream
	 * @param int posX
	 * @param int posY
	 * @param int PicWidth
	 * @param int PicHeight
	 * @return pageCount
	 */
	public int DRAW_PrintPicture(int printerId, InputStream FilStream, int posX, int posY, int PicWidth, int PicHeight)
	{		
		int pageCount = 0;
		PrintCanvas mkPrintCanvas = mPrinterAdapter.getCanvas(printerId);
		if(mkPrintCanvas != null)
		{
			boolean bSucc;
			if(FilStream == null)
				bSucc = false;
			else
			{
				// decodeStream does not close the stream, so the caller still owns it and must
				// close it. A stream that cannot be decoded gives null and a result of 0.
				Bitmap image = BitmapFactory.decodeStream(FilStream);
				if(image == null)
					bSucc = false;
				else
				{
					mkPrintCanvas.canvas.drawBitmap(image, mkPrintCanvas.toDotsX(posX), mkPrintCanvas.toDotsY(posY), new Paint());
					mkPrintCanvas.path.reset();
					bSucc = true;
				}
			}
			if(bSucc)
				pageCount = 1;
		}
		return pageCount;
	}
	
	/**
	 * Draw Picture
	 *
	 * @param int printerId
	 * @param Bitmap ExternalImage
	 * @param int posX
	 * @param int posY
	 * @return pageCount
	 */
	public int DRAW_PrintPicture(int printerId, Bitmap ExternalImage, int posX, int posY)
	{		
		int pageCount = 0;
		PrintCanvas mkPrintCanvas = mPrinterAdapter.getCanvas(printerId);
		if(mkPrintCanvas != null)
		{
			boolean bSucc;
			if(ExternalImage == null)
				bSucc = false;
			else
			{
				mkPrintCanvas.canvas.drawBitmap(ExternalImage, mkPrintCanvas.toDotsX(posX), mkPrintCanvas.toDotsY(posY), new Paint());
				mkPrintCanvas.path.reset();
				bSucc = true;
			}
			if(bSucc)
				pageCount = 1;
		}
		return pageCount;
	}
	

	public int DRAW_Print1D2DBarcode(int printerId, int barType, int startX, int startY, int barWidth, int barHeight, String Text)
	{
		int pageCount = 0;
		PrintCanvas mkPrintCanvas = mPrinterAdapter.getCanvas(printerId);
		if(mkPrintCanvas != null)
		{
			boolean bSucc = BarcodePrinter.drawBarcode(mkPrintCanvas, 
					BarcodeType.fromValue(barType), Text, startX, startY, barWidth, barHeight);
			if(bSucc)
				pageCount = 1;
		}
		return pageCount;
	}		
	

	public int DRAW_Table(int printerId, int startX, int startY, int width, int height,
						  int rows, int columns, int[] rowHeights, int[] columnWidths, int lineWidth)
	{
		// The grid is set through a static BarcodePrinter call, so it does not depend on
		// printerId.
		return 	BarcodePrinter.initGrid(startX, startY, rows, columns,
			rowHeights, columnWidths, width, height, lineWidth)? 1 : 0;
	}
	
	public int DRAW_TableRow(int printerId, boolean[] lineFlag, String[] lineStr, int[] charLen,
			int[] textAlign, int[] vertAlign)
	{
		int pageCount = 0;
		PrintCanvas mkPrintCanvas = mPrinterAdapter.getCanvas(printerId);
		if(mkPrintCanvas != null)
		{
			// Each alignment code is converted one by one. A null textAlign or vertAlign array
			// throws a NullPointerException before anything is drawn.
			TextAlign[] textAligns = new TextAlign[textAlign.length];
			
			for(int i = 0; i < textAlign.length; i++)
			{
				textAligns[i] = TextAlign.fromCode(textAlign[i]);
			}
			
			VerticalAlign[] vertAligns = new VerticalAlign[vertAlign.length];
			for(int i = 0; i < vertAlign.length; i++)
			{
				vertAligns[i] = VerticalAlign.fromCode(vertAlign[i]);
			}

			boolean bSucc = BarcodePrinter.drawRows(mkPrintCanvas, lineFlag, lineStr, charLen,
					textAligns, vertAligns);
			if(bSucc)
				pageCount = 1;
		}
		return pageCount;
	}

	/**
	 * 传送CPCL领数据给指定打印机打印
	 *
	 * @param int printerId
	 * @param String cpcldata
	 * @return pageCount
	 */
	public int Driect_CPCLData(int printerId, String cpcldata)
	{
		int isprn = 0;
		int PageHeight = 0;
		int PageWidth = 0;
		int CurY = 20;
		int CurX = 10;
		int spaceY = 20;
		String[] asLine;
		// The split runs before the try block, so a null cpcldata throws to the caller instead of
		// returning 0. Lines are split only on "\r\n"; a document using bare "\n" arrives as one
		// line.
		asLine = cpcldata.split("\r\n");
		
		try	
		{	
			if(printerId != 0)
			{
				if(asLine != null)
				{
					for(int i = 0; i < asLine.length; i++)
			        {
						// Lines are trimmed, and blank lines are skipped. A line starting with ';'
						// is a comment. Any other keyword not matched below is ignored without
						// error.
						asLine[i] = asLine[i].trim();
			            if(asLine[i].length() != 0)
			            {
			            	if(asLine[i].charAt(0) == '!')
							{
								Log.d("REGOLIB", "! node start page");
								String[] astemp = asLine[i].split(" ");
								if(astemp != null)
								{
									// The height is the fifth token of the CPCL header. For
									// example, "! 0 200 200 210 1" gives PageHeight 210. It is
									// only stored here; the page is not started until PAGE-WIDTH.
									PageHeight = Integer.parseInt(astemp[4].trim());
									continue;
								}
								else
								{
									throw new Exception();
								}
							}
			                else if(asLine[i].charAt(0) == ';')
							{
							    Log.d("REGOLIB", "no use");
							}
			                else if(asLine[i].startsWith("PAGE-WIDTH"))
							{
			                	Log.d("REGOLIB", "page width setting");
			                	String[] astemp = asLine[i].split(" ");
								if(astemp != null)
								{
									PageWidth = Integer.parseInt(astemp[1].trim());
									// The page is opened with the height from the latest "!" line,
									// so "!" must come before PAGE-WIDTH or the height is 0. A
									// return of 0 means the page did not start, and parsing is
									// aborted through the catch.
									isprn = CON_PageStart(printerId, true, PageWidth, PageHeight);
									if(isprn != 0)
										DRAW_SetFillMode(false);
									else
										throw new Exception();
								}
								else
								{
									throw new Exception();
								}
							}		
			                else if(asLine[i].startsWith("FORM"))
			                {
			                	Log.d("REGOLIB", "End page start print");
			                	// FORM ends the page in template mode 0 and then sends the label
			                	// command. The label result is not kept; isprn holds the page-end
			                	// result.
			                	isprn = CON_PageEnd(printerId, 0);
			                	ASCII_CtrlLabelPage(printerId);
			                }		
			                else if(asLine[i].startsWith("PRINT"))
			                {
			                	Log.d("REGOLIB", "node PRINT");
			                	// PRINT ends parsing at once, and any lines after it are ignored.
			                	// Without a PRINT line, the method runs to the end and returns the
			                	// same value.
			                	return isprn;
			                }
			                else
			                {
			                	String[] astemp = asLine[i].split(" ");
								if(astemp != null)
								{
									if(asLine[i].startsWith("LINE"))
									{
										Log.d("REGOLIB", "Draw line");									
										// LINE tokens are read as "LINE x1 y1 x2 y2 width". The
										// width is set globally through DrawTools, so it also
										// applies to later lines and boxes.
										CurX = Integer.parseInt(astemp[1].trim());
										CurY = Integer.parseInt(astemp[2].trim());
										int EndX = Integer.parseInt(astemp[3].trim());
										int EndY = Integer.parseInt(astemp[4].trim());
										int LineWidth = Integer.parseInt(astemp[5].trim());
										DRAW_SetLineWidth(LineWidth);
										DRAW_PrintLine(printerId, CurX, CurY, EndX, EndY);										
									}
									else if(asLine[i].charAt(0) == 'B' && asLine[i].charAt(1) == ' ')
									{
										Log.d("REGOLIB", "Draw barcode 128");
										if(astemp[1].equalsIgnoreCase("128"))
										{
											// 128 barcode tokens are read as "B 128 width ratio
											// height x y data". Token 3 is not read. For example,
											// "B 128 1 1 50 10 20 ABC" draws "ABC" at (10,20) with
											// width 1 and height 50. The data is only token 7, so
											// anything after a space in it is dropped.
											CurX = Integer.parseInt(astemp[5].trim());
											CurY = Integer.parseInt(astemp[6].trim());
											int Width = Integer.parseInt(astemp[2].trim());
											int height = Integer.parseInt(astemp[4].trim());
											String text = astemp[7].trim();
											DRAW_Print1D2DBarcode(printerId, BarcodeType.BT_CODE128.getValue(), CurX, CurY, Width, height, text);
										}
										else if(astemp[1].equalsIgnoreCase("QR"))
										{
											Log.d("REGOLIB", "Draw QR code");
											CurX = Integer.parseInt(astemp[2].trim());
											CurY = Integer.parseInt(astemp[3].trim());
											// QR tokens are read as "B QR x y M 2 U size". Token 7
											// is used for both width and height, so the code is
											// always square. The data is taken from the whole next
											// line.
											int Width = Integer.parseInt(astemp[7].trim());
											int height = Integer.parseInt(astemp[7].trim());
											String text = asLine[i + 1].trim();
											
											DRAW_Print1D2DBarcode(printerId, BarcodeType.BT_QRcode.getValue(), CurX, CurY, Width, height, text);
											// skip the QR data line and the line after it
											i += 2;	
										}
									}
									else if(asLine[i].startsWith("BOX"))
									{
										Log.d("REGOLIB", "Draw rectange");
										// BOX uses the same token order as LINE, with the line
										// width last.
										int LineWidth = Integer.parseInt(astemp[5].trim());
										DRAW_SetLineWidth(LineWidth);
										CurX = Integer.parseInt(astemp[1].trim());
										CurY = Integer.parseInt(astemp[2].trim());
										int EndX = Integer.parseInt(astemp[3].trim());
										int EndY = Integer.parseInt(astemp[4].trim());
										DRAW_PrintRectangle(printerId, CurX, CurY, EndX, EndY);
									}			                
									else if(asLine[i].startsWith("SETBOLD"))
									{					
										// Only the first character of the value is checked; "1"
										// means bold and anything else means normal. Both branches
										// reset skew to 0 and underline to off.
										if(astemp[1].charAt(0) == '1')					
											DRAW_SetFont(true, 0, false);
										else
											DRAW_SetFont(false, 0, false);					
									}
									else if(asLine[i].startsWith("TEXT"))
									{
										Log.d("REGOLIB", "Draw text");
										CurX = Integer.parseInt(astemp[3].trim());
										CurY = Integer.parseInt(astemp[4].trim());
										// spaceY is fixed at 20, so text is always drawn 10 dots
										// below the y given in the command. In the example above,
										// y=40 becomes 50.
										CurY = CurY + spaceY / 2;
										// A limit of 6 keeps everything after the fifth space as
										// the text, spaces included. For example, "TEXT 4 0 30 40
										// Hello World" prints "Hello World" at x=30. The font size
										// is always 20, and the size tokens are not read.
										String text = asLine[i].split(" ", 6)[5].trim();
										DRAW_PrintText(printerId, CurX, CurY, text, 20);
									}								
								}
								else
								{
									throw new Exception();
								}
			                }	
			            }
			        }
				}
				else
					throw new Exception();
			}
			else
				throw new Exception();
		}
		catch (Exception e) 
		{
			// Every parse failure lands here, such as a missing token, a non-numeric field or a QR
			// command on the last line. Parsing stops and the method returns whatever the last
			// CON_PageStart or CON_PageEnd gave, or 0 if neither ran.
			if(isprn != 0)
			{
				return isprn;
			}
			else
				isprn = 0;
		}

		return isprn;
	
	}




}
