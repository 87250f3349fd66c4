/*
 * Shows one decoded image inside a JViewport parent, with zoom, panning, orientation codes 1 to 8,
 * printing and export to JPEG, PNG or BMP. setJpg takes images from a JImageCache or reads them
 * with ImageIO, and it can first save a pending orientation change. paintComponent applies any
 * pending zoom through internalSetZoom and then calls doPaint, which uses doScaleRotate to set a
 * transform before drawing the visible part. A zoom of 0 means fit to the window: the preferred
 * size shrinks to 1x1, and getRealZoom works out the fit factor. Key bindings and mouse drags move
 * the viewport through doSetViewPosition, which clamps the position. Export renders an oriented,
 * scaled copy with getBufferedImage and passes it to one of the save methods.
 */
package cyravo;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.FileImageOutputStream;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import com.keypoint.PngEncoderB;

import shared.cvshelper.Cvs;

/**
 * Final Swing component and Printable. Nearly every method casts getParent() to JViewport, so the
 * component must be placed directly in a viewport.
 */
@Cvs (header = "$Header: /home/devuser/cvs/Java/CyraVo/src/cyravo/JImgView.java,v 1.8 2010/04/02 12:12:13 devuser Exp $")
final public class JImgView extends JComponent implements Printable {
	// Image now shown. It is null when no file is set or the file could not be decoded.
	protected BufferedImage m_img;
	// Metadata of the current file; it supplies the file path and the stored orientation.
	private JIfdData m_ifd;
	// Orientation chosen by the user, which overrides the stored one. 0 means no override is set.
	private int m_orientation = 0;
	// 0 selects fit-to-window mode. Any other value is the scale factor that setZoom accepted, in
	// the range (0.01, 8].
	private float m_zoom = 0.0f;
	// Set whenever the zoom, orientation or image changes. paintComponent then calls
	// internalSetZoom so the preferred size fits the new state before drawing.
	private boolean m_bZoomDirty = false;
	private JImageCache m_imgCache;
	// Point in component coordinates where the press happened. Each drag moves the view by (start
	// - current), so the grabbed image point stays under the cursor.
	private Point m_moveStartPoint;
	private boolean m_bMove = false;
	// True while a drag is held but the pointer is outside the component. Panning pauses until the
	// pointer comes back.
	private boolean m_bMoveOutSide = false;

	// Target view position, kept in a field so the deferred runnable in adjustViewPosByZoom can
	// read it after revalidation.
	private Point m_viewPos;
	// Set when a new image is loaded. The first successful paint afterwards clears it and asks the
	// main frame to preload the next images.
	private boolean m_bPreloadDirty = false;

	// Builds the image cache and registers key bindings with WHEN_IN_FOCUSED_WINDOW, so they fire
	// whichever child of the window has focus. It also installs the mouse handlers for drag
	// panning.
	public JImgView(int cacheSize) {
		m_imgCache = new JImageCache(cacheSize,
				Main.m_settings.getCallGcAfterCacheOp());

		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "esc");
		getActionMap().put("esc", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				Main.m_mainFrame.toggleView();
			}
		});

		// Ctrl with keypad plus or minus steps the zoom by the configured delta, starting from the
		// real zoom.
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ADD, KeyEvent.CTRL_DOWN_MASK),
				"ctrl_+");
		getActionMap().put("ctrl_+", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				setZoomUp();
			}
		});

		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, KeyEvent.CTRL_DOWN_MASK),
				"ctrl_-");
		getActionMap().put("ctrl_-", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				setZoomDown();
			}
		});

		// Ctrl+Enter goes back to fit-to-window mode, and keypad * or / with Ctrl sets 100% or
		// 50%.
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_DOWN_MASK),
				"ctrl_enter");
		getActionMap().put("ctrl_enter", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				resetZoom();
			}
		});

		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_MULTIPLY, KeyEvent.CTRL_DOWN_MASK),
				"ctrl_100%");
		getActionMap().put("ctrl_100%", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				setZoom(1.0f);
			}
		});

		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_DIVIDE, KeyEvent.CTRL_DOWN_MASK),
				"ctrl_50%");
		getActionMap().put("ctrl_50%", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				setZoom(0.5f);
			}
		});

		// The keypad scroll keys act only when zoomed. In fit mode the preferred size is 1x1, so
		// there is nothing to scroll. The step comes from the settings.
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD2, 0),
				"ctrl_scrolldown");
		getActionMap().put("ctrl_scrolldown", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (m_zoom != 0)
					scrollImg(0, Main.m_settings.getImgScrollDelta());
			}
		});

		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD8, 0),
				"ctrl_scrollup");
		getActionMap().put("ctrl_scrollup", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (m_zoom != 0)
					scrollImg(0, -Main.m_settings.getImgScrollDelta());
			}
		});

		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD4, 0),
				"ctrl_scrollleft");
		getActionMap().put("ctrl_scrollleft", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (m_zoom != 0)
					scrollImg(-Main.m_settings.getImgScrollDelta(), 0);
			}
		});

		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD6, 0),
				"ctrl_scrollright");
		getActionMap().put("ctrl_scrollright", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (m_zoom != 0)
					scrollImg(Main.m_settings.getImgScrollDelta(), 0);
			}
		});

		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD7, 0),
				"ctrl_scrollupleft");
		getActionMap().put("ctrl_scrollupleft", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (m_zoom != 0)
					scrollImg(-Main.m_settings.getImgScrollDelta(),
							-Main.m_settings.getImgScrollDelta());
			}
		});

		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD9, 0),
				"ctrl_scrollupright");
		getActionMap().put("ctrl_scrollupright", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (m_zoom != 0)
					scrollImg(Main.m_settings.getImgScrollDelta(),
							-Main.m_settings.getImgScrollDelta());
			}
		});

		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1, 0),
				"ctrl_scrolldownleft");
		getActionMap().put("ctrl_scrolldownleft", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (m_zoom != 0)
					scrollImg(-Main.m_settings.getImgScrollDelta(),
							+Main.m_settings.getImgScrollDelta());
			}
		});

		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD3, 0),
				"ctrl_scrolldownright");
		getActionMap().put("ctrl_scrolldownright", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (m_zoom != 0)
					scrollImg(Main.m_settings.getImgScrollDelta(),
							+Main.m_settings.getImgScrollDelta());
			}
		});

		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD5, 0),
				"ctrl_scrollcenter");
		getActionMap().put("ctrl_scrollcenter", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Centers the view. For example, a 2000x1500 component in an 800x600 extent gives
				// position (600, 450).
				if (m_zoom != 0) {
					Dimension size = getSize();
					JViewport viewPort = (JViewport) getParent();
					assert viewPort != null;
					Dimension viewSize = viewPort.getExtentSize();
					setViewPosition(new Point(size.width / 2 - viewSize.width
							/ 2, size.height / 2 - viewSize.height / 2));
				}
			}
		});

		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0, 0),
				"ctrl_scrollhome");
		getActionMap().put("ctrl_scrollhome", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (m_zoom != 0)
					setViewPosition(new Point(0, 0));
			}
		});

		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_DECIMAL, 0), "ctrl_scrollend");
		getActionMap().put("ctrl_scrollend", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Passes the full size on purpose. doSetViewPosition clamps it to size minus
				// extent, which lands on the bottom-right corner.
				if (m_zoom != 0) {
					Dimension size = getSize();
					setViewPosition(new Point(size.width, size.height));
				}
			}
		});

		addMouseListener(new MouseAdapter() {
			// A drag can only start when zoomed, so presses in fit mode leave the cursor and state
			// unchanged.
			public void mousePressed(MouseEvent e) {
				if (getZoom() != 0) {
					m_moveStartPoint = e.getPoint();
					setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
					m_bMoveOutSide = false;
					m_bMove = true;
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (m_bMove) {
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					m_bMove = false;
				}
			}

			// Leaving the component mid-drag resets the cursor and pauses panning. mouseEntered
			// resumes it if the button is still held.
			public void mouseExited(MouseEvent e) {
				if (m_bMove) {
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					m_bMoveOutSide = true;
				}
			}

			public void mouseEntered(MouseEvent e) {
				if (m_bMove && m_bMoveOutSide) {
					setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
					m_bMoveOutSide = false;
				}
			}
		});

		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) {
				if (m_bMove && !m_bMoveOutSide) {
					JViewport viewPort = (JViewport) getParent();
					assert viewPort != null;
					// Only pans while the pointer is inside the visible rectangle, so drag events
					// from outside the view are ignored.
					if (viewPort.getViewRect().contains(e.getPoint())) {
						Point p = new Point(viewPort.getViewPosition());
						p.translate(m_moveStartPoint.x - e.getPoint().x,
								m_moveStartPoint.y - e.getPoint().y);
						setViewPosition(p);
					}
				}
			}
		});
	}

	// Moves the view by (x, y) pixels from its current position. Clamping is left to
	// setViewPosition.
	private void scrollImg(int x, int y) {
		JViewport viewPort = (JViewport) getParent();
		assert viewPort != null;
		Point p = new Point(viewPort.getViewPosition());
		p.translate(x, y);
		setViewPosition(p);
	}

	// Clamps the position to the range 0 to (component size - extent) on each axis. Only clamping
	// at the right or bottom edge makes it return false; negative values are raised to 0 without
	// flagging. When bPerformScroll is false and clamping happened, the viewport is not moved.
	// Example: size 1000, extent 400, x 700 becomes 600 and returns false.
	private boolean doSetViewPosition(Point pos, boolean bPerformScroll) {
		boolean bRet = true;
		JViewport viewPort = (JViewport) getParent();
		assert viewPort != null;
		Point p = new Point(pos);

		if (p.x < 0)
			p.x = 0;

		if (p.y < 0)
			p.y = 0;

		Dimension size = getSize();
		Dimension viewSize = viewPort.getExtentSize();

		// The right and bottom limits use getSize(), which still holds the old size until a
		// pending revalidation runs. adjustViewPosByZoom relies on the false result to retry
		// later.
		if (p.x > size.width - viewSize.width) {
			p.x = size.width - viewSize.width;
			bRet = false;
		}

		if (p.y > size.height - viewSize.height) {
			p.y = size.height - viewSize.height;
			bRet = false;
		}

		if (bRet || bPerformScroll)
			viewPort.setViewPosition(p);

		return bRet;
	}

	private void setViewPosition(Point pos) {
		doSetViewPosition(pos, true);
	}

	private boolean setViewPosition(Point pos, boolean bPerformScroll) {
		return doSetViewPosition(pos, bPerformScroll);
	}

	// Steps from getRealZoom, so the first step out of fit mode starts at the computed fit factor.
	// A result outside setZoom's range is ignored, so nothing changes.
	public void setZoomDown() {
		setZoom(getRealZoom() - Main.m_settings.getZoomDelta());
	}

	public void setZoomUp() {
		setZoom(getRealZoom() + Main.m_settings.getZoomDelta());
	}

	// Keeps the point at the center of the view fixed across a zoom change. The center in content
	// coordinates is c = pos + extent/2, and the new position is pos + c * (new - old) / old.
	// Example: old 1.0, new 2.0, x 100, extent width 400. Then c = 300 and the shift is 300, so x
	// becomes 400 and the new center 600 equals 300 * 2.
	private void adjustViewPosByZoom(float oldZoom) {
		float zoomDiff = getRealZoom() - oldZoom;

		JViewport viewPort = (JViewport) getParent();
		assert viewPort != null;
		Dimension viewSize = viewPort.getExtentSize();
		m_viewPos = viewPort.getViewPosition();
		m_viewPos.translate(Math.round((m_viewPos.x + viewSize.width / 2.0f)
				* zoomDiff / oldZoom), Math.round((m_viewPos.y + viewSize.height
				/ 2.0f)
				* zoomDiff / oldZoom));

		// With false the viewport is not moved if the target lies past the old bounds. The
		// runnable then applies the same stored target once the new size is in place.
		if (!setViewPosition(m_viewPos, false)) {
			// Need a delay because the revalidation is processed later
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setViewPosition(m_viewPos);
				}
			});
		}
	}

	// Needs no view adjustment, because in fit mode the whole image fits the viewport.
	public void resetZoom() {
		m_zoom = 0;
		m_bZoomDirty = true;
		internalSetZoom();
		repaint();
		if (Main.m_settings.isDebug())
			System.err.println("Reset zoom");
	}

	// Values outside (0.01, 8] are silently ignored. The old real zoom is read before m_zoom
	// changes because getRealZoom depends on it.
	public void setZoom(float zoom) {
		if (zoom > 0.01 && zoom <= 8.0f) {
			float oldZoom = getRealZoom();
			m_zoom = zoom;
			m_bZoomDirty = true;
			internalSetZoom();
			repaint();
			if (Main.m_settings.isDebug())
				System.err.println("Zoom: " + m_zoom);
			adjustViewPosByZoom(oldZoom);
		}
	}

	public float getZoom() {
		return m_zoom;
	}

	// In fit mode with an image, returns the largest scale that fits the component. Width and
	// height are swapped for orientations 5 to 8. Example: component 800x600, image 4000x3000,
	// orientation 6 gives min(800/3000, 600/4000) = 0.15. Without an image or orientation, m_zoom
	// itself is returned.
	public float getRealZoom() {
		float retVal = m_zoom;

		if (m_zoom == 0 && m_img != null) {
			Dimension size = getSize();
			int w = m_img.getWidth();
			int h = m_img.getHeight();
			switch (getOrientation()) {
			case 1:
			case 2:
			case 3:
			case 4:
				retVal = (float) (Math.min((double) size.width / w,
						(double) size.height / h));
				break;
			case 5:
			case 6:
			case 7:
			case 8:
				retVal = (float) (Math.min((double) size.width / h,
						(double) size.height / w));
				break;
			}
		}

		return retVal;
	}

	// Sets the preferred size to 1x1 in fit mode, or to the oriented scaled image size otherwise.
	// It then clears the dirty flag, revalidates the viewport layout, and refreshes the frame
	// title later on the event thread. Nothing happens while no image is loaded.
	private void internalSetZoom() {
		if (m_img != null) {
			int w = m_img.getWidth();
			int h = m_img.getHeight();

			if (w >= 0 && h >= 0) {
				if (m_zoom == 0) {
					setPreferredSize(new Dimension(1, 1));
				} else {
					setPreferredSize(getImageSize(m_img, null, m_zoom));
				}

				m_bZoomDirty = false;
				revalidate();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						Main.m_mainFrame.updateTitle(m_ifd);
					}
				});
			}
		}
	}

	// Turns an orientation code a quarter step. Repeated calls cycle 1,6,3,8 with bLeft and
	// 1,8,3,6 without it; mirrored codes cycle 2,7,4,5 and 2,5,4,7. Codes outside 1 to 8 come back
	// unchanged.
	public static int getNextOrientation(int orientation, boolean bLeft) {
		switch (orientation) {
		case 1:
			orientation = bLeft ? 6 : 8;
			break;
		case 2:
			orientation = bLeft ? 7 : 5;
			break;
		case 3:
			orientation = bLeft ? 8 : 6;
			break;
		case 4:
			orientation = bLeft ? 5 : 7;
			break;
		case 5:
			orientation = bLeft ? 2 : 4;
			break;
		case 6:
			orientation = bLeft ? 3 : 1;
			break;
		case 7:
			orientation = bLeft ? 4 : 2;
			break;
		case 8:
			orientation = bLeft ? 1 : 3;
			break;
		}
		return orientation;
	}

	// Swaps each code with its mirrored partner: 1 with 2, 3 with 4, 5 with 6, 7 with 8. Other
	// codes come back unchanged.
	public static int getNextFlipOrientation(int orientation) {
		switch (orientation) {
		case 1:
			orientation = 2;
			break;
		case 2:
			orientation = 1;
			break;
		case 3:
			orientation = 4;
			break;
		case 4:
			orientation = 3;
			break;
		case 5:
			orientation = 6;
			break;
		case 6:
			orientation = 5;
			break;
		case 7:
			orientation = 8;
			break;
		case 8:
			orientation = 7;
			break;
		}
		return orientation;
	}

	public boolean isImage() {
		return m_img != null;
	}

	public JIfdData getIfdData() {
		return m_ifd;
	}

	// Returns 0 when there is no metadata. A stored value outside 1 to 8 is treated as 1, the
	// unrotated case.
	protected int getOrientation(JIfdData ifd) {
		int orientation = 0;
		if (ifd != null) {
			orientation = ifd.getOrientation();
			if (orientation <= 0 || orientation > 8)
				orientation = 1;
		}
		return orientation;
	}

	public int getOrientation() {
		return m_orientation == 0 ? getOrientation(m_ifd) : m_orientation;
	}

	// Returns only the user override, 0 when none is set, unlike getOrientation which falls back
	// to the stored value.
	public int getCustomOrientation() {
		return m_orientation;
	}

	// Marks the zoom dirty because codes 5 to 8 swap width and height, so the preferred size must
	// be rebuilt on the next paint. The value is not range-checked.
	public void setOrientation(int orientation) {
		m_orientation = orientation;
		m_bZoomDirty = true;
		repaint();
	}

	public void clearCache() {
		m_imgCache.clear();
	}

	public void removeFromCache(String filePath) {
		m_imgCache.remove(filePath);
	}

	// Decodes the file on a new thread when it is not cached yet. The result is added to the cache
	// on the event thread, which then asks the main frame to continue preloading. Read failures
	// are swallowed, so nothing is cached and the chain stops there.
	public void preloadImg(final JIfdData ifd) {
		if (ifd != null && m_imgCache.get(ifd.getFilePath()) == null) {
			Thread th = new Thread() {
				public void run() {
					try {
						final BufferedImage img = ImageIO.read(new File(ifd.getFilePath()));
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								m_imgCache.add(new JImageData(ifd.getFilePath(), img));
								Main.m_mainFrame.doPreload();
							}
						});
					} catch (Exception e) {
					}
				}
			};
			if (Main.m_settings.isDebug())
				System.err.println("Preload: " + ifd.getFilePath());
			th.start();
		}
	}

	// Before switching, a pending override that differs from the stored orientation may be written
	// to the file. Save mode 1 writes without asking, 2 asks the user, and 0 skips it. Passing
	// null clears the view. Passing the same file path keeps the image and override and only
	// repaints.
	public void setJpg(JIfdData ifd) {
		if (Main.m_settings.getSaveImage() != 0 && m_orientation != 0
				&& m_ifd != null && m_ifd.getOrientation() != m_orientation) {
			if (Main.m_settings.getSaveImage() == 1
					|| (Main.m_settings.getSaveImage() == 2
							&& JOptionPane.showConfirmDialog(Main.m_mainFrame,
									String.format(Main.getString("img_saveorientation_ask"), m_ifd.getFilePath()),
									Main.getMessageBoxCaption(),
									JOptionPane.YES_NO_OPTION,
									JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION))
				saveOrientation(false);
		}
		if (ifd == null) {
			m_ifd = null;
			m_img = null;
			m_orientation = 0;
			m_bPreloadDirty = false;
		} else {
			// A new path takes the image from the cache, or reads it and caches it. A failed read
			// leaves m_img null, so doPaint draws nothing. The override is reset, and a preload is
			// scheduled after the next paint.
			if (m_ifd == null || !ifd.getFilePath().equals(m_ifd.getFilePath())) {
				m_bZoomDirty = true;
				m_ifd = ifd;
				JImageData imgData = m_imgCache.get(m_ifd.getFilePath());
				if (imgData != null) {
					m_img = imgData.getImage();
				} else {
					try {
						m_img = ImageIO.read(new File(ifd.getFilePath()));
						m_imgCache.add(new JImageData(m_ifd.getFilePath(), m_img));
					} catch (IOException e) {
						m_img = null;
					}
				}
				if (m_img != null)
					m_img.setAccelerationPriority(0.85f);
				m_orientation = 0;
				m_bPreloadDirty = true;
			}
		}
		repaint();

		if (Main.m_settings.getCallGcInSetJpg())
			System.gc();

		if (Main.m_settings.isDebug())
			System.err.println("Memory: (total, free, max): "
					+ Runtime.getRuntime().totalMemory() + ", "
					+ Runtime.getRuntime().freeMemory() + ", "
					+ Runtime.getRuntime().maxMemory());
	}

	// Prints a single page, index 0. It draws the image fitted into the imageable area without the
	// background fill, with double buffering off during the draw and on again afterwards.
	public int print(Graphics graph, PageFormat pageFormat, int pageIndex) {
		int retVal = NO_SUCH_PAGE;

		if (pageIndex == 0) {
			graph.translate((int) pageFormat.getImageableX(),
					(int) pageFormat.getImageableY());
			RepaintManager currentManager = RepaintManager.currentManager(this);
			currentManager.setDoubleBufferingEnabled(false);

			Graphics2D g2d = (Graphics2D) graph;
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
					RenderingHints.VALUE_COLOR_RENDER_QUALITY);

			doPaint(graph, new Dimension((int) pageFormat.getImageableWidth(),
					(int) pageFormat.getImageableHeight()), true);
			currentManager.setDoubleBufferingEnabled(true);
			System.gc();
			retVal = Printable.PAGE_EXISTS;
		}

		return retVal;
	}

	// Paints into a copy of the Graphics so the transform set by doScaleRotate does not leak to
	// other painting. Fit mode uses the current size; zoomed mode uses the preferred size, which
	// is the scaled image size.
	public void paintComponent(Graphics g) {
		Graphics g2 = g.create();

		if (m_bZoomDirty)
			internalSetZoom();

		if (doPaint(g2, m_zoom == 0 ? getSize() : getPreferredSize(), false)) {
			// Preloading waits until the new image has been drawn once, so decoding other files
			// does not delay the first display.
			if (m_bPreloadDirty) {
				m_bPreloadDirty = false;
				Main.m_mainFrame.doPreload();
			}
		}
		g2.dispose();
	}

	// Sets up the transform so that drawing img at the origin in its own pixels puts it scaled to
	// fit sz, centered and oriented. With ifd null the view's orientation, including any override,
	// is used; otherwise the stored one. Offsets are divided by scale because they are applied
	// after scaling. Case 1 example: sz 800x600, image 1600x900, scale 0.5. The image covers
	// 800x450, so offsy = 150 image pixels, which is 75 screen pixels.
	protected void doScaleRotate(BufferedImage img, JIfdData ifd, Graphics g,
			Dimension sz) {
		Graphics2D g2d = (Graphics2D) g;
		double scale = 0.0;
		int offsx = 0;
		int offsy = 0;

		int w = img.getWidth(null);
		int h = img.getHeight(null);

		// Any code outside 1 to 8 reaches default, which adds no transform, so the image is drawn
		// unscaled at the origin.
		switch (ifd != null ? getOrientation(ifd) : getOrientation()) {
		case 1:
			// normal without rotation
			scale = Math.min((double) sz.width / w,
					(double) sz.height / h);
			g2d.scale(scale, scale);
			offsx = ((int) (w * scale + 0.5)) < sz.width ? ((int) (((sz.width - w
					* scale) / (2 * scale) + 0.5)))
					: 0;
			offsy = ((int) (h * scale + 0.5)) < sz.height ? ((int) (((sz.height - h
					* scale) / (2 * scale) + 0.5)))
					: 0;
			g2d.translate(offsx, offsy);
			break;
		case 2:
			// mirror
			scale = Math.min((double) sz.width / w,
					(double) sz.height / h);
			g2d.translate(w * scale, 0);
			g2d.scale(-scale, scale);
			offsx = ((int) (w * scale + 0.5)) < sz.width ? ((int) (((sz.width - w
					* scale) / (2 * scale) + 0.5)))
					: 0;
			offsy = ((int) (h * scale + 0.5)) < sz.height ? ((int) (((sz.height - h
					* scale) / (2 * scale) + 0.5)))
					: 0;
			g2d.translate(-offsx, offsy);
			break;
		case 3:
			// rotate 180
			scale = Math.min((double) sz.width / w,
					(double) sz.height / h);
			g2d.rotate(Math.PI);
			g2d.translate(-w * scale, -h * scale);
			g2d.scale(scale, scale);
			offsx = ((int) (w * scale + 0.5)) < sz.width ? ((int) (((sz.width - w
					* scale) / (2 * scale) + 0.5)))
					: 0;
			offsy = ((int) (h * scale + 0.5)) < sz.height ? ((int) (((sz.height - h
					* scale) / (2 * scale) + 0.5)))
					: 0;
			g2d.translate(-offsx, -offsy);
			break;
		case 4:
			// mirror 180
			scale = Math.min((double) sz.width / w,
					(double) sz.height / h);
			g2d.rotate(Math.PI);
			g2d.translate(0, -h * scale);
			g2d.scale(-scale, scale);
			offsx = ((int) (w * scale + 0.5)) < sz.width ? ((int) (((sz.width - w
					* scale) / (2 * scale) + 0.5)))
					: 0;
			offsy = ((int) (h * scale + 0.5)) < sz.height ? ((int) (((sz.height - h
					* scale) / (2 * scale) + 0.5)))
					: 0;
			g2d.translate(offsx, -offsy);
			break;
		case 5:
			// mirror, rotate left
			scale = Math.min((double) sz.width / h,
					(double) sz.height / w);
			g2d.rotate(Math.PI / 2);
			g2d.scale(scale, -scale);
			// For codes 5 to 8 the fit uses swapped dimensions. After a quarter turn the image x
			// axis runs along the screen y axis, so the vertical offset is applied to the first
			// translate argument.
			offsx = ((int) (h * scale + 0.5)) < sz.width ? ((int) ((sz.width - h
					* scale) / (2 * scale) + 0.5))
					: 0;
			offsy = ((int) (w * scale + 0.5)) < sz.height ? ((int) ((sz.height - w
					* scale) / (2 * scale) + 0.5))
					: 0;
			g2d.translate(offsy, offsx);
			break;
		case 6:
			// rotate left
			scale = Math.min((double) sz.width / h,
					(double) sz.height / w);
			g2d.rotate(Math.PI / 2);
			g2d.translate(0, -h * scale);
			g2d.scale(scale, scale);
			offsx = ((int) (h * scale + 0.5)) < sz.width ? ((int) ((sz.width - h
					* scale) / (2 * scale) + 0.5))
					: 0;
			offsy = ((int) (w * scale + 0.5)) < sz.height ? ((int) ((sz.height - w
					* scale) / (2 * scale) + 0.5))
					: 0;
			g2d.translate(offsy, -offsx);
			break;
		case 7:
			// mirror right
			scale = Math.min((double) sz.width / h,
					(double) sz.height / w);
			g2d.rotate(-Math.PI / 2);
			g2d.translate(-w * scale, h * scale);
			g2d.scale(scale, -scale);
			offsx = ((int) (h * scale + 0.5)) < sz.width ? ((int) ((sz.width - h
					* scale) / (2 * scale) + 0.5))
					: 0;
			offsy = ((int) (w * scale + 0.5)) < sz.height ? ((int) ((sz.height - w
					* scale) / (2 * scale) + 0.5))
					: 0;
			g2d.translate(-offsy, -offsx);
			break;
		case 8:
			// rotate right
			scale = Math.min((double) sz.width / h,
					(double) sz.height / w);
			g2d.rotate(-Math.PI / 2);
			g2d.translate(-w * scale, 0);
			g2d.scale(scale, scale);
			offsx = ((int) (h * scale + 0.5)) < sz.width ? ((int) ((sz.width - h
					* scale) / (2 * scale) + 0.5))
					: 0;
			offsy = ((int) (w * scale + 0.5)) < sz.height ? ((int) ((sz.height - w
					* scale) / (2 * scale) + 0.5))
					: 0;
			g2d.translate(-offsy, offsx);
			break;
		default:
			break;
		}
	}

	// Returns true only when the image was drawn. When sz is null, the image's own size is used.
	// The clip bounds are read after the transform, so they are in image coordinates. Filling and
	// drawing that rectangle touches only the visible part of the image, which keeps large zoomed
	// images cheap to repaint.
	public boolean doPaint(Graphics g, Dimension sz, boolean bPrinting) {
		boolean bRet = false;

		if (m_ifd != null && m_img != null) {
			Graphics2D g2d = (Graphics2D) g;

			int w = m_img.getWidth();
			int h = m_img.getHeight();

			if (sz == null)
				sz = new Dimension(w, h);

			if (h > 0 && w > 0) {
				doScaleRotate(m_img, null, g, sz);
	
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						Main.m_settings.getInterpolation());
	
				Rectangle bound = g2d.getClipBounds();
	
				if (bound == null)
					bound = new Rectangle(0, 0, sz.width, sz.height);
	
				// fill outer area not covered by image with the background color in screen view
				if (!bPrinting) {
					g2d.setColor(Main.m_settings.getImgViewBackColor());
					g2d.fillRect((int) bound.getX(), (int) bound.getY(),
							(int) bound.getWidth(), (int) bound.getHeight());
				}
	
				// Source and destination rectangles are the same because the transform already
				// maps image pixels to the screen. Parts of the rectangle outside the image are
				// simply not drawn.
				g2d.drawImage(m_img, bound.x, bound.y, bound.x + bound.width, bound.y
						+ bound.height, bound.x, bound.y, bound.x + bound.width,
						bound.y + bound.height, this);
	
				bRet = true;
			} else {
				// Runs when the image reports a width or height of 0 or less. A wait message is
				// centered in the visible viewport area in untransformed coordinates, and another
				// paint is requested after 250 ms.
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				JViewport viewPort = (JViewport) getParent();
				assert (viewPort != null);
				Point p = viewPort.getViewPosition();
				Dimension extentSize = viewPort.getExtentSize();
	
				String sMsg = Main.getString("img_wait");
				Rectangle2D rcStr = g2d.getFontMetrics().getStringBounds(sMsg, g2d);
				g2d.drawString(sMsg, (int) p.getX()
						+ (int) ((extentSize.getWidth() - rcStr.getWidth()) / 2.0),
						(int) p.getY()
								+ (int) ((extentSize.getHeight() + rcStr.getHeight()) / 2.0));
	
				if (Main.m_settings.isDebug())
					System.err.println("no image !");
				repaint(250); // try again
			}
		}

		return bRet;
	}

	// Writes the override into the file's metadata tag through updateTag. On success it can reread
	// the metadata and show the file again, then refreshes the table row. Any failure shows an
	// error dialog, including when no override is pending.
	public boolean saveOrientation(boolean bReload) {
		boolean bRet = false;

		if (m_ifd != null && m_orientation != 0) {
			RandomAccessFile raf = null;

			try {
				raf = new RandomAccessFile(m_ifd.getFilePath(), "rw");
				// 274 is the EXIF orientation tag
				bRet = m_ifd.updateTag(raf, 274, m_orientation);
			} catch (IOException e) {
			} finally {
				try {
					if (raf != null)
						raf.close();
				} catch (IOException e) {
				}
			}
		}

		if (bRet) {
			// m_orientation is cleared before setJpg, so setJpg neither offers to save again nor
			// reloads the same path; it only repaints.
			if (bReload && m_ifd.readFromFile(m_ifd.getFilePath())) {
				m_orientation = 0;
				setJpg(m_ifd);
			}
			Main.m_mainFrame.updateTableItem(m_ifd);
		} else {
			JOptionPane.showMessageDialog(Main.m_mainFrame, String.format(
					Main.getString("img_saveorientation_failed"), m_ifd.getFilePath()),
					Main.getMessageBoxCaption(), JOptionPane.ERROR_MESSAGE);
		}

		return bRet;
	}

	// Seeds the dialog with the last export settings and stores the user's choices back. It then
	// dispatches on the MIME type; an unrecognised type returns false. Passing null metadata makes
	// the export use the orientation currently shown, including any override.
	public boolean export() {
		boolean bRet = false;

		if (m_img != null) {
			JExportDialog dlg = new JExportDialog(Main.m_mainFrame, this);
			dlg.m_quality = Main.m_settings.getExportQuality();
			dlg.m_scaleFactor = Main.m_settings.getExportScaleFactor();
			dlg.m_bOptimizedHuf = Main.m_settings.isExportJpegOptimizedHufTable();
			dlg.m_mimeType = Main.m_settings.getExportMimeType();
			dlg.m_file = new File(m_ifd.getFilePath());

			if (dlg.doModal()) {
				Main.m_mainFrame.setCursor(Cursor
						.getPredefinedCursor(Cursor.WAIT_CURSOR));

				Main.m_settings.setExportQuality((float) dlg.m_quality);
				Main.m_settings.setExportScaleFactor((float) dlg.m_scaleFactor);
				Main.m_settings
						.setExportJpegOptimizedHufTable(dlg.m_bOptimizedHuf);
				Main.m_settings.setExportMimeType(dlg.m_mimeType);

				if (dlg.m_mimeType.equals("image/png")) {
					bRet = savePNG(dlg.m_file, m_img, null, dlg.m_scaleFactor);
				} else if (dlg.m_mimeType.equals("image/jpeg")) {
					bRet = saveJPG(dlg.m_file, m_img, null, dlg.m_scaleFactor,
							dlg.m_quality, dlg.m_bOptimizedHuf);
				} else if (dlg.m_mimeType.equals("image/bmp")) {
					bRet = saveBMP(dlg.m_file, m_img, null, dlg.m_scaleFactor);
				}

				Main.m_mainFrame.setCursor(Cursor
						.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}

		return bRet;
	}

	// Renders the oriented, scaled copy and writes it with the first registered JPEG writer.
	// Quality is set explicitly on ImageWriteParam's 0 to 1 scale, and Huffman tables are
	// optimised only when the param is a JPEGImageWriteParam. Returns false when no writer exists
	// or an IOException occurs. An existing target file is deleted first.
	protected boolean saveJPG(File exportFile, BufferedImage img,
			JIfdData ifd, double scaleFactor, double quality,
			boolean bOptimizedHuf) {
		boolean bRet = false;

		if (img != null) {
			FileImageOutputStream ios = null;
			try {
				if (exportFile.exists())
					exportFile.delete();

				BufferedImage bi = getBufferedImage(img, ifd, scaleFactor);

				Iterator<ImageWriter> i = ImageIO.getImageWritersByMIMEType("image/jpeg");
				if (i.hasNext()) {
					ImageWriter writer = i.next();
					if (Main.m_settings.isDebug())
						System.err.println(writer.getClass().getName());
					ImageWriteParam iwp = writer.getDefaultWriteParam();
					iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					iwp.setCompressionQuality((float) quality);
					if (bOptimizedHuf && iwp instanceof JPEGImageWriteParam) {
						((JPEGImageWriteParam)iwp).setOptimizeHuffmanTables(true);
					}
					writer.setOutput(ios = new FileImageOutputStream(exportFile));
					writer.write(null, new IIOImage(bi, null, null), iwp);
					writer.dispose();
					bRet = true;
				}
			} catch (IOException e) {
				if (Main.m_settings.isDebug())
					System.err.println(e.toString());
			}

			// The stream is closed outside the try block so it is released on both the success and
			// the failure path.
			if (ios != null) {
				try {
					ios.close();
				} catch (IOException e) {
				}
			}
		}
		
		return bRet;
	}

	// Same flow as saveJPG using the first BMP writer with default parameters. It returns false
	// when no writer exists or writing fails.
	protected boolean saveBMP(File exportFile, BufferedImage img,
			JIfdData ifd, double scaleFactor) {
		boolean bRet = false;

		if (img != null) {
			FileImageOutputStream ios = null;
			try {
				if (exportFile.exists())
					exportFile.delete();

				BufferedImage bi = getBufferedImage(img, ifd, scaleFactor);

				Iterator<ImageWriter> i = ImageIO.getImageWritersByMIMEType("image/bmp");
				if (i.hasNext()) {
					ImageWriter writer = i.next();
					if (Main.m_settings.isDebug())
						System.err.println(writer.getClass().getName());
					writer.setOutput(ios = new FileImageOutputStream(exportFile));
					writer.write(new IIOImage(bi, null, null));
					writer.dispose();
					bRet = true;
				}
			} catch (IOException e) {
				if (Main.m_settings.isDebug())
					System.err.println(e.toString());
			}

			if (ios != null) {
				try {
					ios.close();
				} catch (IOException e) {
				}
			}
		}

		return bRet;
	}

	// Encodes the rendered copy with PngEncoderB at compression level 9 and writes the returned
	// bytes. A null result from the encoder leaves no file and returns false.
	protected boolean savePNG(File exportFile, BufferedImage img, 
			JIfdData ifd, double scaleFactor) {
		boolean bRet = false;

		if (img != null) {
			FileImageOutputStream ios = null;
			try {
				if (exportFile.exists())
					exportFile.delete();

				BufferedImage bi = getBufferedImage(img, ifd, scaleFactor);

				PngEncoderB pngenc = new PngEncoderB(bi);
				pngenc.setCompressionLevel(9);
	        	byte[] encimg = pngenc.pngEncode(false);
	        	if (encimg != null) {
	        		ios = new FileImageOutputStream(exportFile);
	        		ios.write(encimg);
	        		bRet = true;
	        	}
			} catch (IOException e) {
				if (Main.m_settings.isDebug())
					System.err.println(e.toString());
			}

			if (ios != null) {
				try {
					ios.close();
				} catch (IOException e) {
				}
			}
		}

		return bRet;
	}

	// Returns the scaled size rounded to the nearest pixel, with width and height swapped for
	// codes 5 to 8. Example: 4000x3000 at orientation 6 and scale 0.25 gives 750x1000.
	public Dimension getImageSize(BufferedImage img, JIfdData ifd, double scale) {
		int w = img.getWidth(null);
		int h = img.getHeight(null);

		switch (ifd == null ? getOrientation() : getOrientation(ifd)) {
		case 1:
		case 2:
		case 3:
		case 4:
			break;
		case 5:
		case 6:
		case 7:
		case 8:
			int t = w;
			w = h;
			h = t;
			break;
		}

		return new Dimension((int)(scale * w + 0.5), (int)(scale * h + 0.5));
	}

	// Creates a screen-compatible image of the oriented, scaled size and draws img into it through
	// doScaleRotate. Because the target equals the scaled size, the centering offsets come out as
	// 0. The interpolation hint is set before drawImage so it affects the scaling.
	public BufferedImage getBufferedImage(BufferedImage img, JIfdData ifd, double scale) {
		Dimension dim = getImageSize(img, ifd, scale);
		BufferedImage retVal = GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice().getDefaultConfiguration()
				.createCompatibleImage(dim.width, dim.height);
		Graphics g = retVal.createGraphics();
		doScaleRotate(img, ifd, g, dim);
		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				Main.m_settings.getInterpolation());
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return retVal;
	}
}
