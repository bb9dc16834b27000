/*
 * Builds the tattoo catalogue from bundled assets and extra content, then lets callers read it. A
 * background thread started by refreshCategories reads the asset index files, parses each
 * picture's attributes from its file name and merges in extra categories, tattoos and tags. It
 * then adds the promotion, trending and custom categories and links the pictures into one ring.
 * Results are published to shared fields, with categoriesReady set last. Most getters block on the
 * parsing thread until that flag is true, and a refresh requested mid-parse is run once the
 * current parse ends.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class PicturesManager {

	private static final String promotionId = "promotion";
	private static final String trendingId = "trending";
	private static final String customId = "custom";
	private static final String sketchId = "sketch";
	public static final String customFilePrefix = "custom_";
	public static final String sketchFilePrefix = "sketch_";
	/**
	 * Caps the trending category size, and also how many leading pictures per category trending
	 * may draw from.
	 */
	public static final int trendingLimit = 8;
	
	public static final String customCategoryKey = "custom";
	public static final String textsCategoryKey = "texts";
	public static final String favsCategoryKey = "favs";
	
	public static final String proOnlyTag = "pro_only";

	private static final String tattoosDir = "tattoos";
	private static final String freeDir = "free";
	private static final String proDir = "pro";

	private static final String indexFileName = "index";
	private static final String categoryPrefix = "category_";
	private static final String categoryLinkPrefix = "categoryLink_";
	private static final String categoryPriorityPrefix = "categoryPriority_";
	private static final String tagPrefix = "tag_";

	private static final String newFlag = "new";
	private static final String colorFlag = "color";
	private static final String transparentTattooFileName = "transparent_tattoo.png";

	/**
	 * Higher priority sorts first, and nulls sort last.
	 */
	public static Comparator<Thumbnail> tattooPriorityOrder = new Comparator<Thumbnail>() {

		// Casts blindly, so both items must be Picture or null. With priorities 10 and 4, rhs
		// minus lhs gives -6 and 10 sorts first.
		@Override
		public int compare(Thumbnail lhs, Thumbnail rhs) {
			Picture lhsP = (Picture) lhs;
			Picture rhsP = (Picture) rhs;

			if (rhsP == null) {
				return -1;
			} else if (lhsP == null) {
				return 1;
			}

			return rhsP.getPriority() - lhsP.getPriority();
		}
	};
	
	public static Comparator<Thumbnail> tattooOrder = new Comparator<Thumbnail>() {

		// Orders by descending rotation, using the same null handling as tattooPriorityOrder.
		@Override
		public int compare(Thumbnail lhs, Thumbnail rhs) {
			Picture lhsP = (Picture) lhs;
			Picture rhsP = (Picture) rhs;

			if (rhsP == null) {
				return -1;
			} else if (lhsP == null) {
				return 1;
			}

			return rhsP.getRotation() - lhsP.getRotation();
		}
	};

	public static Comparator<TattooItem> categoryPriorityOrder = new Comparator<TattooItem>() {
		// Categories that are not pro-only sort before pro-only ones. Within each group, higher
		// order comes first, so order 5 against order 3 gives 3 - 5 = -2 and the 5 leads.
		@Override
		public int compare(TattooItem lhs, TattooItem rhs) {
			if (rhs == null) {
				return -1;
			} else if (lhs == null) {
				return 1;
			}

			if (rhs.isProOnly() && !lhs.isProOnly()) {
				return 1;
			} else if (!rhs.isProOnly() && lhs.isProOnly()) {
				return -1;
			}

			return rhs.getOrder() - lhs.getOrder();
		}
	};

	public static Comparator<TattooItem> categoryCountOrder = new Comparator<TattooItem>() {
		// Same pro-only split as categoryPriorityOrder, but ties are broken by descending
		// getMaxProLevel instead of order.
		@Override
		public int compare(TattooItem lhs, TattooItem rhs) {
			if (rhs == null) {
				return -1;
			} else if (lhs == null) {
				return 1;
			}

			if (rhs.isProOnly() && !lhs.isProOnly()) {
				return 1;
			} else if (!rhs.isProOnly() && lhs.isProOnly()) {
				return -1;
			}

			return rhs.getMaxProLevel() - lhs.getMaxProLevel();
		}
	};

	/**
	 * All fields below are written by the parsing thread in refreshCategories and stay null until
	 * its first run publishes them.
	 */
	protected Context context;
	protected List<TattooItem> categories;
	protected Set<String> tattooIds;
	protected Map<String, LocalizedLabel> tagsById;
	protected Map<String, TattooItem> categoryByTattooId;
	protected TattooItem customCategory;

	protected TattooItem trendingCategory;
	protected Thread parsingThread;
	/**
	 * Set when refreshCategories is called while a parse runs. Any number of such calls collapse
	 * into one extra run.
	 */
	protected AtomicBoolean rerunRequested = new AtomicBoolean(false);
	/**
	 * Set true after every published field is written, so a reader that sees true also sees those
	 * fields. It is never reset, so after the first load the getters stop waiting and return the
	 * previous data during a refresh.
	 */
	protected AtomicBoolean categoriesReady = new AtomicBoolean(false);
	/**
	 * Copies of the asset-only categories, taken before extra content is merged. Read without
	 * locking by getCategoriesWhenReady.
	 */
	protected volatile List<TattooItem> categoriesSnapshot;
	
	public PicturesManager(Context context) {
		this.context = context;
		// Starts parsing right away on a new thread, so the catalogue is not ready when the
		// constructor returns.
		refreshCategories();
	}

	/**
	 * Reads one asset category folder, whose name has the form <sortKey>_<name>. For example
	 * "03_animals" yields the name "animals" and resource lookups for category_animals,
	 * categoryLink_animals and categoryPriority_animals. Each lookup returns 0 when the resource
	 * is absent.
	 */
	private TattooItem loadCategory(String root, String categoryPath) throws IOException {
		final String categoryName = categoryPath.split("_", 2)[1];
		Resources res = context.getResources();
		String prefix = categoryPrefix + categoryName;
		Log.i("test", "categoryName=" + categoryName);
		int nameId = res.getIdentifier(prefix, "string", context.getPackageName());
		int iconId = res.getIdentifier(prefix, "drawable", context.getPackageName());
		int categoryNameId = res.getIdentifier(categoryLinkPrefix + categoryName, "string", context.getPackageName());
		String categoryName2 = categoryNameId != 0 ? res.getString(categoryNameId) : null;
		Integer priority = null;
		int priorityId = res.getIdentifier(categoryPriorityPrefix + categoryName, "string", context.getPackageName());

		// Without a priority resource, or when it is not numeric, the order keeps TattooItem's
		// default.
		if (priorityId != 0) {
			try {
				priority = Integer.parseInt((res.getString(priorityId)));
			} catch (NumberFormatException ex) {
				Log.e("PicturesManager", "Failed to parse priority for category " + categoryName);
			}
		}

		TattooItem result = new TattooItem(categoryName, nameId, iconId);
		result.setCategory(categoryName2);

		if(priority != null) {
			result.setOrder(priority);
		}

		String freePath = root + File.separator + categoryPath + File.separator + freeDir;
		String proPath = root + File.separator + categoryPath + File.separator + proDir;

		// Pictures in the free folder are created as tiled and those in the pro folder as not
		// tiled. Both lists are then merged and sorted by descending priority.
		List<Picture> freeTattoos = loadTattoos(freePath, true);
		List<Picture> proTattoos = loadTattoos(proPath, false);
		freeTattoos.addAll(proTattoos);

		Collections.sort(freeTattoos, tattooPriorityOrder);

		UsageManager.markNewTattooInstallDates(context, freeTattoos);

		result.addChildren(freeTattoos.toArray(new Picture[freeTattoos.size()]));
		return result;
	}
	
	/**
	 * Only when UsageManager flags an update does this pick up to four random non-colored picture
	 * names as the stored promotion set. It then clears the flag, so the set stays fixed across
	 * loads until the flag is raised again.
	 */
	private void updateTrendingTags(List<TattooItem> categories) {
		if(UsageManager.isPromotionTattoosUpdateNeeded(context)) {
			List<String> tattooNames = new LinkedList<String>();
			
			for(TattooItem category : categories) {
				List<Thumbnail> children = category.getChildren();
				for(Thumbnail t : children) {
					Picture p = (Picture)t;
					// only non-colored tattoos are promoted
					if(p.isColored()) continue;
					
					tattooNames.add(p.getName());
				}
			}
			
			Collections.shuffle(tattooNames);
			// With three eligible names all three are kept, and with none an empty set is stored.
			tattooNames = tattooNames.subList(0, Math.min(4, tattooNames.size()));
			UsageManager.setPromotionTattoos(context, tattooNames.toArray(new String[tattooNames.size()]));
			UsageManager.setPromotionTattoosUpdateNeeded(context, false);
		}
	}
	
	/**
	 * Package-level static entry points that run the private builders on a given manager instance.
	 */
	static TattooItem createCustomCategory(PicturesManager p) {
		return p.buildCustomCategory();
	}
	
	static TattooItem createPromotionCategory(PicturesManager p, List<TattooItem> categories) {
		return p.buildPromotionCategory(categories);
	}
	
	static TattooItem createTrendingCategory(PicturesManager p, List<TattooItem> categories, int trendingLimit, boolean onlyTiled) {
		return p.buildTrendingCategory(categories, trendingLimit, onlyTiled);
	}
	
	/**
	 * Lists the files with the custom or sketch prefix from the custom directory, sorted by name
	 * in descending order. Because the names embed a timestamp, newer files of the same prefix
	 * come first, and every "sketch_" file comes before every "custom_" file. A null listing
	 * leaves the category empty.
	 */
	private TattooItem buildCustomCategory() {
		TattooItem customTattoos = new TattooItem(customId, AppResources.StringRes.category_custom, AppResources.DrawableIds.category_custom);
		File customTattoosDir = getCustomTattoosDir(context);
		File[] files = customTattoosDir.listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {

				@Override
				public int compare(File lhs, File rhs) {
					return rhs.getName().compareTo(lhs.getName());
				}
			});

			for (File f : files) {
				if (f.getName().startsWith(customFilePrefix) || f.getName().startsWith(sketchFilePrefix)) {
					customTattoos.addChildren(new FilePicture(f, f.getName(), true, -1, true, false));
				}
			}
		}
		
		return customTattoos;
	}
	
	/**
	 * Collects every picture whose name is in the stored promotion set. The HashSet drops repeats
	 * of the same instance and leaves the children in no defined order.
	 */
	private TattooItem buildPromotionCategory(List<TattooItem> categories) {
		TattooItem promotionCategory = new TattooItem(promotionId, AppResources.StringRes.category_promotion, AppResources.DrawableIds.category_promotion);
		promotionCategory.setAvailable(true);

		updateTrendingTags(categories);

		Set<String> tags = UsageManager.getPromotionTattoos(context);
		Set<Picture> pictures = new HashSet<Picture>();

		for(TattooItem category : categories) {
			List<Thumbnail> children = category.getChildren();
			for(Thumbnail t : children) {
				Picture p = (Picture)t;

				if(tags.contains(p.getName())) {
					pictures.add(p);
				}
			}
		}
		
		promotionCategory.addChildren(pictures.toArray(new Thumbnail[0]));
		
		return promotionCategory;
	}
	
	/**
	 * With onlyTiled, only the first trendingLimit children of each category are candidates, which
	 * are its top-priority ones since children are kept sorted. The loop at the end then keeps the
	 * first trendingLimit pictures in descending priority, for example 8 out of 40 candidates.
	 */
	private TattooItem buildTrendingCategory(List<TattooItem> categories, int trendingLimit, boolean onlyTiled) {
		TattooItem trendingCategory = new TattooItem(trendingId, AppResources.StringRes.category_trending, AppResources.DrawableIds.category_trending);
		
		// The TreeSet treats pictures with equal priorities as duplicates and keeps the first
		// one added. Iteration goes in descending priority.
		Set<Picture> trending = new TreeSet<Picture>(new Comparator<Picture>() {
			@Override
			public int compare(Picture lhs, Picture rhs) {
				if(lhs == null) {
					return 1;
				} else if(rhs == null) {
					return -1;
				}
				
				return rhs.getPriority() - lhs.getPriority();
			}
		});
		
		for(TattooItem category : categories) {
			List<Thumbnail> children = category.getChildren();
			
			if(onlyTiled) {
				children = children.subList(0, Math.min(children.size(), trendingLimit));
			}

			for(Thumbnail t : children) {
				Picture p = (Picture)t;
				trending.add(p);
			}
		}
		
		for(Picture t : trending) {
			trendingCategory.addChildren(t);
			if(trendingCategory.getChildren().size() >= trendingLimit) break;
		}
		
		return trendingCategory;
	}
	
	/**
	 * The name is "custom_" plus the local time as yyyyMMdd'T'HHmmss plus ".png". Two calls within
	 * the same second return the same file.
	 */
	public static File newCustomTattooFile(Context context) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
		String fileName = customFilePrefix + sdf.format(new Date()) + ".png";
		File result = new File(getCustomTattoosDir(context), fileName);

		return result;
	}
	
	/**
	 * Same scheme as newCustomTattooFile but with the sketch prefix, so both kinds of file share
	 * one directory.
	 */
	public static File newSketchTattooFile(Context context) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
		String fileName = sketchFilePrefix + sdf.format(new Date()) + ".png";
		File result = new File(getCustomTattoosDir(context), fileName);

		return result;
	}

	/**
	 * Creates the directory on each call, so callers can write to the returned path right away.
	 */
	protected static File getCustomTattoosDir(Context context) {
		File result = new File(context.getFilesDir(), "customTattoos");
		result.mkdirs();

		return result;
	}

	/**
	 * Fallback used when no index file can be opened. It lists the asset directory, leaving out
	 * the index file itself. It returns an empty list for an empty directory and null when listing
	 * throws.
	 */
	private List<String> listAssetFiles(String path) {

		try {
			String[] list = context.getAssets().list(path);
			List<String> result = new ArrayList<String>();

			if (list != null && list.length > 0) {
				for (String current : list) {
					if (!indexFileName.equals(current)) {
						result.add(current);
					}
				}
			}

			return result;
		} catch (IOException e) {
			// pass
		}

		return null;
	}

	/**
	 * Each line of the directory's "index" asset becomes one entry, kept in file order. When the
	 * index cannot be read, the result comes from listAssetFiles instead.
	 */
	private String[] readAssetIndex(String path) {
		BufferedReader bufferedReader = null;
		List<String> fileNames = new ArrayList<String>();

		try {
			bufferedReader = new BufferedReader(new InputStreamReader(context
					.getAssets().open(path + File.separator + indexFileName)));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				fileNames.add(line);
			}
		} catch (IOException e) {
			fileNames = listAssetFiles(path);
		} finally {
			try { bufferedReader.close(); } catch (Throwable ex) {}
		}

		return fileNames != null ? fileNames
				.toArray(new String[fileNames.size()]) : null;
	}

	public List<TattooItem> loadCategories() {
		final long startParse = System.nanoTime();
		final List<TattooItem> result = new ArrayList<TattooItem>();
 
		try {
			String[] fileNames = readAssetIndex(tattoosDir);
			// Sorting the names makes category order follow their leading sort key, for example
			// "01_..." before "02_...".
			Arrays.sort(fileNames);

			for (String fileName : fileNames) {
				// The transparent picture lives beside the category folders but is not a category;
				// getTransparentTattoo loads it directly.
				if(!transparentTattooFileName.equals(fileName)) {
					result.add(loadCategory(tattoosDir, fileName));
				}

			}
		} catch (IOException e) {
			// Any read failure of a category's pictures aborts the whole load as an unchecked
			// exception.
			throw new IllegalArgumentException(
					"Error while getting pictures' paths", e);
		}
		
		Log.i("test", "parsing assets time=" + (System.nanoTime() - startParse) / 1000000 + " ms");
		return result;
	}

	/**
	 * File names must follow <priority>_<name>_<colorFlag>[_new][_tag...].<ext>. For example
	 * "120_rose_color_new_flower.png" gives priority 120, name "rose", colored, new, and the tag
	 * "flower". A name without a dot, a non-numeric priority or fewer than three parts throws, and
	 * a picture name cannot contain an underscore.
	 */
	protected List<Picture> loadTattoos(String root, boolean tiled) throws IOException {
		String[] list = readAssetIndex(root);
		List<Picture> result = new ArrayList<Picture>(list.length);

		for (String fileName : list) {
			String baseName = fileName.substring(0, fileName.lastIndexOf("."));
			String[] parts = baseName.split("_");
			int priority = Integer.parseInt(parts[0]);
			String name = parts[1];
			boolean color = colorFlag.equalsIgnoreCase(parts[2]);
			boolean isNew = parts.length > 3 && newFlag.equalsIgnoreCase(parts[3]);
			
			Picture p = new AssetPicture(context.getAssets(), root + File.separator + fileName, name, tiled, priority, color, isNew);
			result.add(p);
			Picture first = p;
			Picture last = p;

			// Tags start right after the optional "new" part. If the fourth part is anything else,
			// it becomes the first tag.
			for(int i = isNew ? 4 : 3; i < parts.length; ++i) {
				p.getTags().add(parts[i]);
			}
		}

		return result;
	}
	
	/**
	 * Synchronized with the thread's own end-of-run block. A call either starts a new parse or
	 * marks a rerun, and never runs two parses at once.
	 */
	public synchronized void refreshCategories() {
		if (parsingThread == null) {
			parsingThread = new Thread(new Runnable() {
				
				// Maps each tag found on a picture to a label, but only when a tag_<name> string
				// resource exists. Extra-content tags are then added when their key is new, or
				// overwrite the localized text of an existing label.
				protected Map<String, LocalizedLabel> buildTagsMap(List<TattooItem> categories, List<LocalizedLabel> customTags) {
					Set<String> tags = collectTagNames(categories);
					Map<String, LocalizedLabel> result = new HashMap<String, LocalizedLabel>();

					for (String tagName : tags) {
						Resources res = context.getResources();
						int idId = res.getIdentifier(tagPrefix + tagName, "string", context.getPackageName());
						
						if(idId != 0) {
							LocalizedLabel l = new LocalizedLabel(tagName, idId);
							result.put(tagName, l);
						}
					}
					
					for(LocalizedLabel l : customTags) {
						if(!result.containsKey(l.getKey())) {
							result.put(l.getKey(), l);
						} else {
							result.get(l.getKey()).setLocalized(l.getLocalized());
						}
					}
					
					return result;
				}
				
				protected Set<String> collectTagNames(List<TattooItem> categories) {
					Set<String> tags = new HashSet<String>();
					
					for(TattooItem category : categories) {
						List<Thumbnail> children = category.getChildren();				
						for (Thumbnail t : children) {
							Picture p = (Picture)t;
							tags.addAll(p.getTags());
						}
					}
					
					return tags;
				}
				
				// Links every picture of each category not in singleCategories into one ring.
				// Walking in order, each picture gets the one before it as its next, and that
				// earlier picture gets it as its previous. The walk starts from the very last
				// picture, so the first picture links to the last and the ring closes. For
				// pictures A, B, C: A.next is C, B.next is A and C.next is B.
				protected void linkTattoos(List<TattooItem> categories, Set<TattooItem> singleCategories) {
					Picture lastNonEmpty = null;
					
					// find the last tattoo of the last non-empty linked category
					for(int i = categories.size() - 1; i >= 0; --i) {
						TattooItem item = categories.get(i);
						if(singleCategories == null || !singleCategories.contains(item)) {
							List<Thumbnail> children = item.getChildren();
							
							if(!children.isEmpty()) {
								lastNonEmpty = (Picture)children.get(children.size() - 1);
								break;
							}
						}
					}
					
					if(lastNonEmpty == null) {
						return;
					}
					
					// Every category is walked, each picture becoming the next of the one before
					// it.
					for(int i = 0; i < categories.size(); ++i) {
						TattooItem item = categories.get(i);
						
						if(singleCategories == null || !singleCategories.contains(item)) {
							List<Thumbnail> children = item.getChildren();
							
							for(Thumbnail tn : children) {
								Picture p = (Picture)tn;
								lastNonEmpty.setPrevious(p);
								p.setNext(lastNonEmpty);
								lastNonEmpty = p;
							}
						}
					}
				}
				
				// Categories in other that are unknown to target are added, empty, only if they
				// have a localized name. Known ones copy order, category link, file path and
				// localized names onto the existing item. Target is then re-sorted by
				// categoryPriorityOrder.
				protected void mergeCategories(List<TattooItem> target, List<TattooItem> other) {
					Map<String, TattooItem> currentIds = new HashMap<String, TattooItem>();

					for(TattooItem item : target) {
						currentIds.put(item.getId(), item);
					}

					for(TattooItem item : other) {
						// if category doesn't exist add it without adding tattoos
						if(!currentIds.containsKey(item.getId())) {
							String name = item.getLocalizedName(context);

							if(name != null) {
								target.add(item);
								currentIds.put(item.getId(), item);
							}

							continue;
						}

						TattooItem existing = currentIds.get(item.getId());
						existing.setOrder(item.getOrder());
						existing.setCategory(item.getCategory());
						existing.setFilePath(item.getFilePath());
						existing.setLocalizedNames(item.getLocalizedNames());
					}

					Collections.sort(target, categoryPriorityOrder);
				}

				@Override
				public void run() {
					List<TattooItem> categories = loadCategories();
					// The snapshot is published here, before any merging, so
					// getCategoriesWhenReady can return while the rest of the parse runs.
					List<TattooItem> snapshot = new ArrayList<TattooItem>();
					
					for(TattooItem c : categories) {
						snapshot.add(new TattooItem(c));
					}
					
					categoriesSnapshot = snapshot;

					Set<String> tattooIds = new HashSet<String>();
					Map<String, TattooItem> tattooTargetCategories = new HashMap<String, TattooItem>();

					for(TattooItem category : categories) {
						List<Thumbnail> children = category.getChildren();				
						for (Thumbnail t : children) {
							Picture p = (Picture)t;
							tattooIds.add(p.getName());
							tattooTargetCategories.put(p.getName(), category);
						}
					}

					// Copied before extra content is merged, so the published id set holds only
					// asset picture names.
					Set<String> updatedTattooIds = new HashSet<String>(tattooIds);

					ExtraTattoosContentHelper tattooHelper = new ExtraTattoosContentHelper();

					TattooLibraryApp app = (TattooLibraryApp)context.getApplicationContext();

					// merge categories

					List<TattooItem> extraCategories = tattooHelper.buildCategories(app);
					mergeCategories(categories, extraCategories);

					// merge tattoos

					Map<String, List<Picture>> extraTattoos = tattooHelper.getTattoosByCategory(app);

					for(TattooItem category : categories) {
						List<Picture> categoryTattoos = extraTattoos.get(category.getId());

						if(categoryTattoos == null || categoryTattoos.isEmpty()) {
							continue;
						}

						// An extra picture replaces any asset picture with the same name, removing
						// it from the category it was first found in. It is then added to this
						// category, and the name-to-category map is updated to match.
						for(Picture p : categoryTattoos) {
							TattooItem targetCategory = tattooTargetCategories.get(p.getName());
							boolean inserted = false; // set in loop

							if(targetCategory != null) {
								Iterator<Thumbnail> existingTattoos = targetCategory.getChildren().iterator();

								while(existingTattoos.hasNext()) {
									Thumbnail thumbnail = existingTattoos.next();

									if(p.getName().equals(((Picture)thumbnail).getName())) {
										inserted = true;
										break;
									}
								}

								if(inserted) {
									// remove previous one
									existingTattoos.remove();
								}
							}

							tattooTargetCategories.put(p.getName(), category);
							
							category.addChildren(p);
						}

						// Re-sorts because the extra pictures are appended after the already
						// sorted asset ones.
						Collections.sort(category.getChildren(), tattooPriorityOrder);
					}

					Map<String, LocalizedLabel> tagsById = buildTagsMap(categories, tattooHelper.buildTags(app));
					
					TattooItem promotionCategory = null;
					
					// Promotion is added only with pro enabled and only when not empty. It is
					// appended after the regular categories, so trending below can also draw on
					// its pictures.
					if(ProUtils.isProEnabled(context)) {
						promotionCategory = buildPromotionCategory(categories);
						
						if(!promotionCategory.getChildren().isEmpty()) {
							categories.add(promotionCategory);
						}
					}
					
					TattooItem trendingCategory = null;
					if(app.isTrendingCategoryEnabled()) {
						// Trending is built from the list but never added to it; it is published
						// separately.
						trendingCategory = buildTrendingCategory(categories, trendingLimit, true);
					}

					// Empty categories are dropped before the custom category is appended, so an
					// empty custom category is still kept.
					Iterator<TattooItem> iter = categories.iterator();

					while(iter.hasNext()) {
						TattooItem item = iter.next();

						if(item.getChildren().isEmpty()) {
							iter.remove();
						}
					}

					TattooItem customItem = null;
					if(((TattooLibraryApp)context.getApplicationContext()).isCustomTattoosEnabled()) {
						customItem = buildCustomCategory();
						categories.add(customItem);
					}

					// Promotion pictures are the same instances as in their home categories, so
					// skipping it keeps each picture linked only once.
					Set<TattooItem> singleCategories = new HashSet<TattooItem>();
					if(promotionCategory != null) singleCategories.add(promotionCategory);
					if(trendingCategory != null) singleCategories.add(trendingCategory);

					linkTattoos(categories, singleCategories);

					// Controls are inserted at index 0 after linking, so they stay out of the
					// ring. With the generator enabled, the create item ends up first and the
					// generator item second.
					if(customItem != null) {
						if(((TattooLibraryApp)context.getApplicationContext()).isTattooGeneratorEnabled()) {
							PlainResourcePicture gen_item = new PlainResourcePicture(AppResources.DrawableIds.tattoo_chooser_generate, sketchId, context.getString(AppResources.StringRes.menu_examples_generate_item));
							customItem.getChildren().add(0, gen_item);
						}

						SimpleLayerItem createItem = new SimpleLayerItem(AppResources.DrawableIds.create_tattoo, customId, context.getString(((TattooLibraryApp)context.getApplicationContext()).isTattooGeneratorEnabled()
								? AppResources.StringRes.create_tattoo_label_ext
								: AppResources.StringRes.create_tattoo_label));

						customItem.getChildren().add(0, createItem);
					}

					for(TattooItem item : categories) {
						item.setFallbackResId(AppResources.DrawableIds.category_fallback);
					}

					// Hook runs on the parsing thread before any field is published.
					onCategoriesLoaded(categories);

					PicturesManager.this.categories = categories;
					PicturesManager.this.tattooIds = updatedTattooIds;
					PicturesManager.this.tagsById = tagsById;
					PicturesManager.this.categoryByTattooId = tattooTargetCategories;
					PicturesManager.this.customCategory = customItem;
					PicturesManager.this.trendingCategory = trendingCategory;
					// Must stay after the field writes above, since readers check this flag to
					// decide they may skip waiting.
					PicturesManager.this.categoriesReady.set(true);

					// Clearing parsingThread and checking the rerun flag under the same lock as
					// refreshCategories ensures a request made during this run is either seen here
					// or starts a fresh thread.
					synchronized(PicturesManager.this) {
						parsingThread = null;
						
						if(rerunRequested.get()) {
							rerunRequested.set(false);
							refreshCategories();
						}
					}
				}
			});
					
			parsingThread.start();
		} else {
			rerunRequested.set(true);
			Log.i("test", "refreshCategories rerun needed");
		}
	}
	
	/**
	 * Uses the same FilePicture settings as buildCustomCategory. It does not wait for loading and
	 * returns false while no custom category is published. For children [create, generate, a, b]
	 * the new picture goes in at index 2, ahead of older pictures.
	 */
	public boolean addCustomTattoo(File customTattooFile) {
		Picture custom = new FilePicture(customTattooFile, customTattooFile.getName(), true, -1, true, false);
		
		if(customCategory != null && customCategory.getChildren() != null) {
			List<Thumbnail> children = customCategory.getChildren();

			int index = 0;

			// skip custom tattoo controls at the start of category
			for(; index < children.size(); ++index) {
				if(!(children.get(index) instanceof SimpleLayerItem) && !(children.get(index) instanceof PlainResourcePicture)) {
					break;
				}
			}

			customCategory.getChildren().add(index, custom);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Finds a usable tattoo closest to the middle of the first category.
	 */
	public Picture findCenterTattoo() {
		// Waits for loading. The first category in the published order is used.
		List<TattooItem> categories = getCategories();
		List<Thumbnail> children = categories.get(0).getChildren();
		int middle = children.size();

		// Probes outward from the centre, left before right. For 5 children the indices are 2, 2,
		// 1, 3, 0, 4. Returns null when no colored picture can be loaded.
		for(int i = 0; i < middle / 2 + 1; ++i) {
			Picture p = getUsableTattoo(middle / 2 - i, children);

			if(p != null) {
				return p;
			} else {
				p = getUsableTattoo(middle / 2 + i, children);

				if(p != null) {
					return p;
				}
			}
		}

		return null;
	}

	/**
	 * Waits for the load, then resolves stored favorite names against all categories. When a name
	 * appears in more than one category, the one found last wins, and names with no picture are
	 * skipped. Order follows the iteration of the stored set.
	 */
	public TattooItem getFavoritesCategory() {
		List<TattooItem> categories = getCategories();

		// map for mapping ids on tattoos
		Map<String,Picture> allTattoos = new HashMap<String, Picture>();

		for(TattooItem category : categories) {
			List<Thumbnail> children = category.getChildren();

			for(Thumbnail t : children) {
				Picture child = (Picture)t;
				allTattoos.put(child.getName(), child);
			}
		}

		Set<String> favTattoos = UsageManager.getFavTattoos(context);

		List<Picture> result = new ArrayList<Picture>();

		for(String id : favTattoos) {
			Picture found = allTattoos.get(id);

			if(found != null) {
				result.add(found);
			}
		}

		TattooItem category = new TattooItem(favsCategoryKey, AppResources.StringRes.tattoo_chooser_tab_favs_tattoos, AppResources.DrawableIds.category_favs);
		category.addChildren(result.toArray(new Picture[0]));

		return category;
	}

	/**
	 * Returns the first match in category order, loading its bitmap synchronously on the calling
	 * thread if it is missing. Returns null when the name is unknown.
	 */
	public Picture getTattoo(String name) {
		for(TattooItem category : getCategories()) {
			for(Thumbnail t : category.getChildren()) {
				Picture p = (Picture)t;

				if(name.equals(p.getName())) {
					if(!p.hasBitmap()) TattooLoadTask.loadTattoo(context, p);
					return p;
				}
			}
		}

		return null;
	}

	/**
	 * Builds a new, non-shared picture each call, with priority 0, tiled, not colored and not new.
	 */
	public Picture getTransparentTattoo() {
		return new AssetPicture(context.getAssets(), tattoosDir + File.separator + transparentTattooFileName, "transparent", true, 0, false, false);
	}

	protected void onCategoriesLoaded(List<TattooItem> categories) {}

	/**
	 * Without waiting, this returns null until the parsing thread reaches the snapshot step.
	 */
	public List<TattooItem> getCategoriesWhenReady(boolean waitForReady) {
		if(waitForReady) {
			// Polls every 50 ms until the snapshot is set; an interrupt is kept for the caller.
			boolean interrupted = false;
			while(categoriesSnapshot == null) {
				try {
					Thread.sleep(50);
				} catch(InterruptedException ex) {
					interrupted = true;
				}
			}
			if(interrupted) {
				Thread.currentThread().interrupt();
			}
		}

		return categoriesSnapshot;
	}
	
	/**
	 * Waits only before the first load completes. The set holds asset picture names only.
	 */
	public Set<String> getTattooIds() {
		if(!categoriesReady.get()) {
			Thread thread = parsingThread;
			if(thread != null) {
				try {
					thread.join();
				} catch(Throwable t) {
					Log.e("PicturesManager", "Error while joining parsing thread", t);
				}
			}
		}
		
		return tattooIds;
	}
	
	public List<TattooItem> getCategories() {
		return getCategoriesMaybeWait(true);
	}
	
	/**
	 * With wait false, this returns null before the first load instead of blocking.
	 */
	public List<TattooItem> getCategoriesMaybeWait(boolean wait) {
		if(!categoriesReady.get()) {
			Thread thread = parsingThread;
			if(thread != null && wait) {
				try {
					thread.join();
				} catch(Throwable t) {
					Log.e("PicturesManager", "Error while joining parsing thread", t);
				}
			}
		}
		
		return categories;
	}
	
	/**
	 * Null when custom tattoos are disabled or before the first load, if nothing is being parsed.
	 */
	public TattooItem getCustomCategory() {
		if(!categoriesReady.get()) {
			Thread thread = parsingThread;
			if(thread != null) {
				try {
					thread.join();
				} catch(Throwable t) {
					Log.e("PicturesManager", "Error while joining parsing thread", t);
				}
			}
		}
		
		return customCategory;
	}
	
	/**
	 * Null when the trending category is disabled in the app.
	 */
	public TattooItem getTrendingCategory() {
		if(!categoriesReady.get()) {
			Thread thread = parsingThread;
			if(thread != null) {
				try {
					thread.join();
				} catch(Throwable t) {
					Log.e("PicturesManager", "Error while joining parsing thread", t);
				}
			}
		}
		
		return trendingCategory;
	}
	
	/**
	 * An index outside the list gives null, which lets findCenterTattoo probe past either end.
	 */
	protected Picture getUsableTattoo(int index, List<Thumbnail> children) {
		if(index < 0 || index >= children.size()) return null;

		Picture p = (Picture)children.get(index);
		// Only colored pictures qualify. A missing bitmap is loaded synchronously, and null is
		// returned if loading fails.
		if(!p.isColored()) return null;
		if(!p.hasBitmap()) {

			boolean loaded = TattooLoadTask.loadTattoo(context, p);

			if(loaded) {
				return p;
			}
		} else {
			return p;
		}

		return null;
	}
	
	/**
	 * Keys are tag names, and each value is a LocalizedLabel, from a resource or from extra
	 * content.
	 */
	public Map<String, LocalizedLabel> getTagsById() {
		if(!categoriesReady.get()) {
			Thread thread = parsingThread;
			if(thread != null) {
				try {
					thread.join();
				} catch(Throwable t) {
					Log.e("PicturesManager", "Error while joining parsing thread", t);
				}
			}
		}
		
		return tagsById;
	}
	
	/**
	 * With waitForIds false, this returns null before the first load instead of blocking. After a
	 * merge, an extra picture maps to the category it was moved into.
	 */
	public TattooItem getCategoryOfTattoo(String name, boolean waitForIds) {
		if(!categoriesReady.get()) {
			Thread thread = parsingThread;
			if(thread != null && waitForIds) {
				try {
					thread.join();
				} catch(Throwable t) {
					Log.e("PicturesManager", "Error while joining parsing thread", t);
				}
			}
		}
		
		Map<String, TattooItem> categoryMap = categoryByTattooId;
		return categoryMap != null ? categoryMap.get(name) : null;
	}
}
