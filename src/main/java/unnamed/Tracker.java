package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

public class Tracker {

	private int width;
	private int minAge=3;
	private int maxAge=3;
	private int windowSize=8;
	private int minGap=2;
	private int maxGap=6;
	private int height;
	
	
	public Tracker(int width, int windowSize, int minAge, int minGap, int maxGap, int height) {
		this.width=width;
		this.windowSize=windowSize;
		this.minAge=minAge;
		this.minGap=minGap;
		this.maxGap=maxGap;
		this.height=height;
	}


	/**
	 * Builds the per-region task for region i. All list arguments are indexed by i. subwindowCounts
	 * is looked up by the identity of the bounds array, so the same array instance must be used as
	 * the key.
	 */
	public Runnable createUpdater(int i,ArrayList<ArrayList<Raster[]>> intensityList, ArrayList<Raster[]> gridList,
			ArrayList<boolean[][][]> maskList,
			ArrayList<LinkedList<Candidate>[]> candidateList, ArrayList<ArrayList<Candidate>[]> frozenCandidateList,
			int frame,ArrayList<int[]> boundList, HashMap<int[], Integer> subwindowCounts, int[] subwindowStarts, int imOffset) {
		return () -> {			

			// setup
			int[] bounds=boundList.get(i);
			int count=subwindowCounts.get(bounds);
			ArrayList<Raster[]> dataList=intensityList.get(i);
			
			Raster[] grids=gridList.get(i);
			boolean[][][] masks=maskList.get(i);
			
			LinkedList<Candidate>[] candidateTable=candidateList.get(i);
			ArrayList<Candidate>[] frozenCandidates=frozenCandidateList.get(i);

			int totalHeight=bounds[3]-bounds[2]+1;

			// Declaring variables
			PathFinder pathFinder;
			ArrayList<int[]> paths;
			Raster hull;
			Kernel kernel = new Kernel(new double[] { 1, 3 }, new int[] { 3, 9 });

			// Initialise the kernel for calculations
			float[][] kernelWeights = kernel.weights();

			// Shared across all images of this region. PathFinder receives it as scratch, so one
			// runnable must not run at the same time as another that uses the same map.
			int[][] paddedMap = new int[totalHeight + 12][width + 4];
			int[] closestPath = new int[5];

			for (int imageCount = 0; imageCount < count; imageCount++) {
				
				Raster grid = grids[imageCount];
				boolean[][] mask = masks[imageCount];
				hull = dataList.get(2)[imageCount];
				if (grid == null) {
					continue;
				}

				LinkedList<Candidate> paddedCandidateData = candidateTable[imageCount];
				ArrayList<Candidate> frozenImageCandidates = frozenCandidates[imageCount];

				ArrayList<Candidate> completedCandidates = new ArrayList<>();

				pathFinder = new PathFinder(grid, mask, windowSize, totalHeight, width, paddedMap, kernelWeights,
						minGap, maxGap, 2, 6);

				// If the path finder failed or there is no hull image, every
				// candidate counts this image as a miss.
				if (pathFinder.failed() || hull == null) {
					if (paddedCandidateData != null) {
						for (Candidate candidate : paddedCandidateData) {
							candidate.missCount += 1;
							if (candidate.missCount > 2) {
								completedCandidates.add(candidate);
							}
						}
						for (Candidate candidate2 : completedCandidates) {
							paddedCandidateData.remove(candidate2);
							if (candidate2.endScan - candidate2.startScan >= minAge) {
								if (frozenImageCandidates != null) {
									frozenImageCandidates.add(candidate2);
								} else {
									frozenImageCandidates = new ArrayList<>();
									frozenImageCandidates.add(candidate2);
									frozenCandidates[imageCount] = frozenImageCandidates;
								}
							}
						}
					}
					continue;
				}

				paths = pathFinder.getPaths();

				// The first processed image for this slot seeds candidates from every path, with
				// no matching step.
				if (paddedCandidateData == null) {
					LinkedList<Candidate> candidateData = new LinkedList<Candidate>();

					for (int[] path : paths) {
						// The box half-width is three times path[2] with a minimum of 2. The
						// half-height is four times path[3], for example path[3]=2 gives 8.
						int pathXOffset = Math.max(Math.round(path[2] * 3), 2);
						int pathYOffset = Math.round(path[3] * 4);

						int startX = Math.max(path[0] - pathXOffset, 0);
						int endX = Math.min(path[0] + pathXOffset, width - 1);
						int startY = Math.max(path[1] - pathYOffset, 0);
						int endY = Math.min(path[1] + pathYOffset, totalHeight - 1);

						int totalValue = 0;
						// Upper bounds are exclusive, so the last column and row of the box are
						// left out of the sum.
						for (int x = startX; x < endX; x++) {
							for (int y = startY; y < endY; y++) {
								totalValue += hull.valueAt(y, x);
							}
						}

						Candidate candidate = new Candidate(Math.max(this.height - 2, 1), this.height,
								Math.max(path[0] - pathXOffset, 0), Math.min(path[0] + pathXOffset, width - 1),
								Math.max(path[1] - pathYOffset, 0), Math.min(path[1] + pathYOffset, totalHeight - 1), 0,
								totalValue, path[0], path[1], imageCount);

						candidate.windowIndex = i;
						candidate.ratio = countNeighbors(grid, path[0], path[1]);

						candidateData.add(candidate);
					}

					candidateTable[imageCount] = candidateData;
					continue;
				}

				for (int index = 0; index < paddedCandidateData.size(); index++) {
					Candidate candidate = paddedCandidateData.get(index);

					// Locate all candidates in the path which is within a
					// range
					// which is linearly dependent on the candidates width and
					// height
					int rangeX = Math.min(3, -(candidate.mzStart - candidate.mzEnd) / 2 + 1);
					int rangeY = (candidate.imEnd - candidate.imStart) / 2;
					boolean foundInRange = false;
					HashMap<int[], Integer> selectedCandidates = new HashMap<>();
					int closestDistance = Integer.MAX_VALUE;

					for (int[] path : paths) {

						int diffX = Math.abs(path[0] - candidate.mz);
						int diffY = Math.abs(path[1] - candidate.im);

						int apparentWidth = rangeX;
						int apparentHeight = rangeY;

						// Candidates whose peak is more than four slices back are searched with a
						// fixed 2 by 5 diamond instead of their own extents.
						if (this.height - candidate.peakSlice > 4) {
							apparentHeight = 5;
							apparentWidth = 2;
						}

						int apparentDistance = diffX * diffX + diffY * diffY;

						if (isWithin(apparentHeight, apparentWidth, diffX, diffY)) {
							selectedCandidates.put(path, apparentDistance);
							foundInRange = true;
						}
					}

					if (foundInRange) {
						boolean skip = false;
						ArrayList<int[]> toRemove = new ArrayList<>();

						// Drop paths that one of the next few candidates lies closer to
						for (int later = index + 1; later < Math.min(paddedCandidateData.size(), index + 5); later++) {
							Candidate laterCandidate = paddedCandidateData.get(later);

							for (int[] cand : selectedCandidates.keySet()) {
								int diffX = Math.abs(cand[0] - laterCandidate.mz);
								int diffY = Math.abs(cand[1] - laterCandidate.im);

								int width2 = Math.min(3, -(laterCandidate.mzStart - laterCandidate.mzEnd) / 2 + 1);
								int height2 = (laterCandidate.imEnd - laterCandidate.imStart) / 2;

								if (diffX <= width2 && diffY < height2
										&& (diffX * diffX + diffY * diffY) < selectedCandidates.get(cand)) {
									toRemove.add(cand);
								}
							}
						}

						for (int[] remove : toRemove) {
							selectedCandidates.remove(remove);
						}
						if (selectedCandidates.size() == 0) {
							skip = true;
						} else {
							for (int[] key : selectedCandidates.keySet()) {
								if (selectedCandidates.get(key) < closestDistance) {
									closestDistance = selectedCandidates.get(key);
									closestPath = key;
								}
							}
						}

						if (!skip) {

							int pathXOffset = Math.max(Math.round(closestPath[2] * 3), 2);
							int pathYOffset = Math.round(closestPath[3] * 4);

							int startX = Math.max(closestPath[0] - pathXOffset, 0);
							int endX = Math.min(closestPath[0] + pathXOffset, width - 1);
							int startY = Math.max(closestPath[1] - pathYOffset, 0);
							int endY = Math.min(closestPath[1] + pathYOffset, totalHeight - 1);

							int value = 0;
							for (int x = startX; x < endX; x++) {
								for (int y = startY; y < endY; y++) {
									value += hull.valueAt(y, x);
								}
							}

							if (passesThreshold(value, candidate)) {
								updateCandidate(grid, closestPath, candidate, pathXOffset, pathYOffset, closestPath,
										width, totalHeight, this.height, value);
							} else if (candidate.missCount == 0) {
								updateCandidate(grid, closestPath, candidate, pathXOffset, pathYOffset, closestPath,
										width, totalHeight, this.height, value);
								candidate.missCount++;
							} else {
								candidate.missCount++;
							}
						} else {
							candidate.missCount++;
						}

						// Paths whose squared distance is within 14 of the chosen path's distance
						// are consumed as well, so they do not start new candidates below. When
						// skip is true, closestPath still holds the key from an earlier pick, or
						// the initial array.
						for (int[] selectedA : selectedCandidates.keySet()) {

							if (selectedCandidates.get(selectedA)
									- selectedCandidates.get(closestPath) < 14) {
								paths.remove(selectedA);
							}
						}
					} else {
						candidate.missCount++;
					}

					// Refresh the neighbour count of candidates that peaked on the previous slice
					if (candidate.peakSlice == this.height - 1) {
						candidate.ratio = countNeighbors(grid, candidate.mz, candidate.im);
					}

					// After three misses in a row the track ends. If it ended on its peak slice,
					// endScan is extended by one only when intensity in the first data raster
					// has fallen below the peak.
					if (candidate.missCount > 2) {
						if (candidate.peakSlice == candidate.endScan) {
							if (sumRegion(candidate, dataList.get(0)[imageCount]) < candidate.peakIntensity) {
								candidate.endScan++;
							}
						} else {
							candidate.endScan++;
						}
						completedCandidates.add(candidate);
					}
				}

				// Move the finished candidates out of the tracked list
				for (Candidate frozen : completedCandidates) {
					paddedCandidateData.remove(frozen);

					// A candidate whose last slice is still its peak slice is dropped rather than
					// frozen, so only tracks that passed their peak are kept.
					if (frozen.endScan - frozen.startScan >= minAge && frozen.peakSlice != frozen.endScan) {
						if (frozenImageCandidates != null) {
							frozenImageCandidates.add(frozen);
						} else {
							frozenImageCandidates = new ArrayList<>();
							frozenImageCandidates.add(frozen);
							frozenCandidates[imageCount] = frozenImageCandidates;
						}
					}
				}

				// Finally add the remaining unclaimed paths to the list as
				// new candidates
				for (int[] remaining : paths) {

					int pathXOffset = Math.max(Math.round(remaining[2] * 3), 2);
					int pathYOffset = Math.round(remaining[3] * 4);

					int startX = Math.max(remaining[0] - pathXOffset, 0);
					int endX = Math.min(remaining[0] + pathXOffset, width - 1);
					int startY = Math.max(remaining[1] - pathYOffset, 0);
					int endY = Math.min(remaining[1] + pathYOffset, totalHeight - 1);

					int totalValue = 0;
					for (int x = startX; x < endX; x++) {
						for (int y = startY; y < endY; y++) {
							totalValue += hull.valueAt(y, x);
						}
					}

					Candidate candidate = new Candidate(Math.max(this.height - 2, 1), this.height,
							Math.max(remaining[0] - pathXOffset, 0), Math.min(remaining[0] + pathXOffset, width - 1),
							Math.max(remaining[1] - pathYOffset, 0), Math.min(remaining[1] + pathYOffset, totalHeight - 1),
							0, totalValue, remaining[0], remaining[1], imageCount);

					candidate.windowIndex = i;
					candidate.ratio = countNeighbors(grid, remaining[0], remaining[1]);

					paddedCandidateData.add(candidate);
				}

				// Sort the remaining candidates by their x position: the
				// position and the list index are encoded into one number,
				// sorted, and the candidate data is rebuilt in that order

				Long[] set = new Long[paddedCandidateData.size()];
				for (int b = 0; b < paddedCandidateData.size(); b++) {
					Candidate candid = paddedCandidateData.get(b);
					// Packs mz into the high 32 bits and the list index into the low 32, so a
					// numeric sort orders by x and then by original position. For example, x=5 at
					// index 2 gives 5<<32|2. This relies on mz being non-negative; a negative
					// x sorts before every positive one.
					set[b] = ((long) candid.mz << 32) | ((long) b & 0xffffffffL);
				}
				Arrays.sort(set);
				LinkedList<Candidate> newCandidates = new LinkedList<>();

				for (long k : set) {
					// The cast keeps only the low 32 bits, which recovers the list index stored in
					// the packed key.
					newCandidates.add(paddedCandidateData.get((int) k));
				}

				candidateTable[imageCount] = newCandidates;
			}
		};
	}
	
	

	/**
	 * True when the point lies strictly inside the diamond with half-axes width and height, that
	 * is |dx|/w + |dy|/h < 1.
	 */
	private boolean isWithin(int height, int width, int diffX, int diffY) {
		if (Math.abs(diffX) / (double) width + Math.abs(diffY) / (double) height < 1) {
			return true;
		}
		return false;
	}

	private void updateCandidate(Raster grid, int[] path, Candidate candidate, int offsetX, int offsetY, int[] closestPath,
			int width, int height, int zHeight, int totalIntensity) {
		candidate.endScan = zHeight;
		candidate.missCount = 0;

		// Position, bounds and peak move only when intensity rises above the stored peak.
		// endScan and missCount are reset on every match.
		if (candidate.peakIntensity < totalIntensity) {
			candidate.peakIntensity = totalIntensity;
			candidate.mz = closestPath[0];
			candidate.im = closestPath[1];
			candidate.mzStart = Math.max(path[0] - offsetX, 0);
			candidate.mzEnd = Math.min(path[0] + offsetX, width - 1);
			candidate.imStart = Math.max(path[1] - offsetY, 0);
			candidate.imEnd = Math.min(path[1] + offsetY, height - 1);
			candidate.peakSlice = zHeight;
			candidate.ratio = countNeighbors(grid, closestPath[0], closestPath[1]);
		}
	}
	
	/**
	 * Scans five values along col and three along row around the point. Hits on the centre row
	 * count twice, so the maximum is 20. Argument order into valueAt differs from the hull sums,
	 * which pass (y, x).
	 */
	private int countNeighbors(Raster rast, int row, int col) {
		int neighbors = 0;
		for (int i = -1; i <= 1; i++) {
			for (int j = -2; j <= 2; j++) {
				if (rast.valueAt(j + col, i + row) != 0) {
					neighbors++;
					if (i == 0) {
						neighbors++;
					}
				}
			}
		}
		return neighbors;
	}
	
	// Sums the raster values inside the candidate's bounds
	private int sumRegion(Candidate candidate, Raster rast) {
		int sum = 0;
		if (rast == null) {
			return 0;
		}
		for (int x = candidate.mzStart; x < candidate.mzEnd; x++) {
			for (int y = candidate.imStart; y < candidate.imEnd; y++) {
				sum += rast.valueAt(y, x);
			}
		}
		return sum;
	}

	private boolean passesThreshold(int value, Candidate candidate) {
		if (value > candidate.peakIntensity) {
			return true;
		}
		// When the reference intensity is under 1% of the peak, a value passes at half a percent
		// of the peak. Otherwise it needs half of the reference. Large intensities can overflow
		// the int multiplications.
		if (candidate.referenceIntensity * 100 < candidate.peakIntensity) {
			return value * 200 >= candidate.peakIntensity;
		}
		return value * 2 >= candidate.referenceIntensity;
	}
}
